/*
 * Shows an ABOUT heading and the version text in one column of the menu style, and adds a back
 * button when the screen is attached.
 */
package net.brinevio.evac;

/**
 * The game's name and version.
 */
public final class AboutScreen extends Screen {
    static AboutScreen instance = new AboutScreen();

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, "ABOUT", MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        addText(page, MenuStyle.versionText, MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
