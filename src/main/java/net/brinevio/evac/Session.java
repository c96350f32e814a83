/*
 * Signs an account in through host.SignIn and shows it on a page with a back button. signIn must
 * run before the page is built, because onBuild reads current to choose its text.
 */
package net.brinevio.evac;

/**
 * The sign-in screen: the account that the sign-in service (host.SignIn) signed in at the start,
 * or NOT SIGNED IN.
 */
public final class Session extends Screen {
    static Session instance = new Session();
    // the signed-in session, null while nobody is signed in
    static Session current;

    // the signed-in account
    Object account;

    /** Signs in the account that the sign-in service gives; nobody when it gives none. */
    static void signIn() {
        instance.account = host.SignIn.signIn(mojo.Platform.context);
        // current is either the single instance or null, so when the service gives no account,
        // nobody is signed in and the page shows NOT SIGNED IN.
        current = instance.account != null ? instance : null;
    }

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, current != null ? (String) account : "NOT SIGNED IN", MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
