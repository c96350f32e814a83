/*
 * Builds three centred lines: a header, the user name, and the signed-in account or NOT SIGNED IN.
 * The back button's id 1 reaches Screen.onCommand, which quits the screen.
 */
package net.brinevio.evac;

/**
 * The player's profile: the name of the user record.
 */
public final class ProfileScreen extends Screen {
    static ProfileScreen instance = new ProfileScreen();

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, "PROFILE", MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        addText(page, UserData.current.name, MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
        addText(page, Session.current != null ? (String) Session.current.account : "NOT SIGNED IN", MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
