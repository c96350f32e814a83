package net.brinevio.evac;

/**
 * The player's profile: the name of the user record and the signed-in account.
 */
public final class ProfileScreen extends Screen {
    static ProfileScreen instance = new ProfileScreen();

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, "PROFILE", MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        addText(page, UserData.current.name, MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
        Session session = Session.current;
        String account = session != null && session.account != null ? String.valueOf(session.account) : "NOT SIGNED IN";
        addText(page, account, MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
