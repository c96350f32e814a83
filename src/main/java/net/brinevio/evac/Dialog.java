/*
 * Builds a small modal screen whose buttons are Layers typed with their message. A tap reaches
 * Screen.onMessage, which passes the layer's type to the onCommand here, so that type is the
 * number the listener receives. relayout sizes and centres the box every frame, and drawBackground
 * draws only the dimmed box.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Prototype;

/**
 * A modal box over the screen under it: title, message, buttons and an optional footer. It tells
 * its listener onMessage(msg, this dialog, null): 1 yes (or OK), 0 no or back, 2 the footer ("don't
 * show again").
 */
public class Dialog extends Screen {
    public Object account;
    public String title;
    public String message;
    public String footer;
    /**
     * Only 2 gives YES and NO; any other count, such as the default constructor's, gives a single
     * OK.
     */
    private final int buttons;
    private Prototype listener;

    public Dialog() {
        buttons = 1;
    }

    // two buttons (yes, no) or one (OK); lines are the title and the message
    public Dialog(int buttons, String[] lines) {
        this.buttons = buttons;
        title = lines[0];
        message = lines[1];
    }

    public void setListener(Prototype l) {
        listener = l;
    }

    @Override
    protected void onBuild(Group page) {
        // Top and bottom take dialogPadding, and each side takes dialogMargin.
        setPadding(page, MenuStyle.dialogPadding, MenuStyle.dialogMargin, MenuStyle.dialogPadding);
        page.setLayout(new Vector2(MenuStyle.dialogPadding, 2));
        if (title != null) { addText(page, title, MenuStyle.headlineFont, MenuStyle.dialogTitleColor, Point.DEFAULT); }
        if (message != null) {
            addText(page, message, MenuStyle.dialogFont, MenuStyle.dialogTextColor, Point.DEFAULT).setMultiline(true);
        }
        Group row = new Group();
        row.setLayout(new SplitLayout(MenuStyle.dialogPadding, 1));
        page.add(row);
        if (buttons == 2) {
            addDialogButton(row, 1, "YES");
            addDialogButton(row, 0, "NO");
        } else {
            addDialogButton(row, 1, "OK");
        }
        if (footer != null) {
            Layer f = new Layer();
            // Type 2 makes a tap on the footer reach the listener as message 2.
            f.setType(2);
            f.setListener(this);
            addText(f, footer, MenuStyle.dialogFont, MenuStyle.dialogTextColor, Point.FILL).setMultiline(true);
            page.add(f);
        }
    }

    private void addDialogButton(Group row, int msg, String text) {
        Layer b = new Layer();
        b.setType(msg);
        b.setListener(this);
        addText(b, text, MenuStyle.buttonFont, MenuStyle.buttonColor, Point.FILL);
        row.add(b);
    }

    // only the box: the screen under it stays, dimmed
    @Override
    public void drawBackground() {
        drawBox(root);
    }

    @Override
    protected void relayout(Group g, int mode) {
        super.relayout(g, mode);
        // The box is two thirds of the screen width, at least dialogWidth, but never wider than
        // the screen less a margin on each side. Example: width 900, margin 30 and dialogWidth 400
        // give min(840, max(400, 600)) = 600.
        int w = Math.min(Application.width - 2 * MenuStyle.dialogMargin, Math.max(MenuStyle.dialogWidth, Application.width * 2 / 3));
        mojo.ScissorRect r = new mojo.ScissorRect();
        root.measure(r, w, Application.height);
        // A box taller than the screen is cut to the screen height and placed at the top.
        int h = Math.min(Application.height, r.height);
        root.setBounds((Application.width - w) / 2, (Application.height - h) / 2, w, h);
    }

    // a button closes the dialog, then tells the listener
    @Override
    protected void onCommand(int msg) {
        // Because onCommand is overridden here, YES (1) never reaches Screen's back handling; it
        // only closes the dialog and reports.
        Sounds.playNext();
        close();
        if (listener != null) { listener.onMessage(msg, this, null); }
    }

    @Override
    protected void onQuit() {
        // Back reports 0, like NO, with the same sound and close.
        onCommand(0);
    }
}
