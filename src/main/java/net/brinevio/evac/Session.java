package net.brinevio.evac;

/**
 * The sign-in screen. The sign-in service is not rebuilt, so nobody signs in: current, the
 * signed-in session, stays null and the screen says so.
 */
public final class Session extends Screen {
    static Session instance = new Session();
    // the signed-in session, null while nobody is signed in
    static Session current;

    // the signed-in account
    Object account;

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, "NOT SIGNED IN", MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
