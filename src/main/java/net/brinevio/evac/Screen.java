/*
 * Root holds the content at index 0 and the corner overlay at index 1; both are replaced on every
 * show and rebuild. Any node added to root directly is kept after them. Every update lays the tree
 * out again and rebuilds the focus list in tree order, so the focus keys always see the current
 * tree. The message box lives outside the tree: Screen places and draws it and sends every press
 * and key to it while it is up. Commands reach onCommand as the sender node's type.
 */
package net.brinevio.evac;

import java.util.ArrayList;

import mojo.Application;
import mojo.Font;
import mojo.Image;
import mojo.Platform;
import mojo.Prototype;
import mojo.Scene;

/**
 * A menu screen: a widget tree under root, themed by the current MenuStyle. Each time it is shown
 * it runs onEnter, builds its content (onBuild) and its corner buttons (onAttach), lays them out
 * and runs onShow. Keys 3-6 move the focus, 7 fires the focused node; a tap fires the node under
 * it; back runs onQuit.
 */
public abstract class Screen extends Scene {
    // true while keys drive the focus, so the focused node is highlighted
    public static boolean remoteMode;

    /**
     * Lives as long as the screen; only its content and overlay children are made anew.
     */
    public RootNode root = new RootNode();
    public int startTime;
    // the message box of showMessage, the sender of a tap on it
    protected SceneNode messageBox;
    /**
     * Set by showMessage. While it is true, key 7 cannot close the box and the box is not
     * clickable.
     */
    private boolean busy;
    private Group content;
    private Group overlay;
    /**
     * Nodes counted as focus stops even though they are not clickable. The list is cleared on each
     * show, so screens add them while building.
     */
    private final ArrayList<SceneNode> focusables = new ArrayList<SceneNode>();
    private final ArrayList<SceneNode> navigationRows = new ArrayList<SceneNode>();
    /**
     * Rebuilt by every relayout from the tree: content first, then overlay, then any nodes added
     * to root.
     */
    private final ArrayList<SceneNode> focusList = new ArrayList<SceneNode>();
    private SceneNode focus;
    private final DialogQueue dialogs = new DialogQueue();

    /**
     * Per Point, (1, 3) keeps to the top-left corner and (2, 3) to the top-right.
     */
    private static final Point BACK_CORNER = Point.create(1, 3);
    private static final Point BUTTON_CORNER = Point.create(2, 3);

    // Lifecycle

    @Override
    public void activate() {
        // currentScreen is set first, so the style hooks below already see this screen. A Dialog
        // skips onMenu and the queue, so they run only when a menu is entered.
        MenuStyle.currentScreen = this;
        startTime = Application.ticks;
        newTree();
        onEnter();
        buildTree();
        onShow();
        if (!(this instanceof Dialog)) {
            MenuStyle.current.onMenu(dialogs);
            dialogs.showNext();
        }
    }

    @Override
    public void deactivate() {
        onHide();
        // A message box does not outlive leaving the screen.
        clearMessage();
    }

    protected void onEnter() { }

    public void onShow() { }

    public void onHide() { }

    // The content and the corner buttons are made anew; what was added to root itself stays.
    private void newTree() {
        focusables.clear();
        navigationRows.clear();
        focus = null;
        // On the first show both are null, and ArrayList.remove(null) finds nothing, so these
        // calls do nothing.
        root.remove(content);
        root.remove(overlay);
        // Inserting at 0 and 1 means the content draws first and the overlay over it. Nodes added
        // to root directly stay on top of both.
        content = newLayer(0);
        overlay = newLayer(1);
    }

    private void buildTree() {
        onBuild(content);
        onAttach(overlay);
        if (!(this instanceof Dialog)) { MenuStyle.current.onBuild(); }
        // Layout and focus come after both builds and the style hook; root.build runs last, once
        // bounds are set.
        relayout(root, 0);
        root.build();
    }

    // Building

    protected void onBuild(Group content) { }

    // the corner buttons, over the content
    protected void onAttach(Group overlay) { }

    private Group newLayer(int index) {
        Group g = new Group();
        g.setLayout(Point.FILL);
        root.insert(index, g);
        return g;
    }

    // builds the content and the corner buttons again
    protected void rebuild() {
        // The message box is dropped along with the old tree.
        clearMessage();
        newTree();
        buildTree();
    }

    // a group in the content, handed to setScene
    protected Group createScene() {
        Group g = new Group();
        g.setLayout(Point.FILL);
        // The group goes into the current content, so a rebuild drops it.
        content.add(g);
        return g;
    }

    protected void setScene(Group g) { }

    // lays the tree out again over the whole screen
    protected void relayout(Group g, int mode) {
        // Runs every frame from update. The message box is placed again so that a resized screen
        // keeps it centred, and focus on a node that is no longer collected is dropped.
        root.setBounds(0, 0, Application.width, Application.height);
        if (messageBox != null) { placeMessage(); }
        focusList.clear();
        collectFocus(root);
        if (focus != null && !focusList.contains(focus)) { focus = null; }
    }

    private void collectFocus(SceneNode n) {
        if (!n.isVisible()) { return; }
        // A focusable or clickable node is one stop, and its children are not searched, so a
        // button's labels never take focus. Root itself never counts.
        if (focusables.contains(n) || n.isPending() && n != root) {
            focusList.add(n);
            return;
        }
        if (n instanceof Group) {
            Group g = (Group) n;
            for (int i = 0; i < g.getChildCount(); i++) { collectFocus(g.getChild(i)); }
        }
    }

    // Helpers the screens build with

    public static TextBox addText(Group parent, String text, Font font, int argb, Point params) {
        TextBox t = new TextBox(text, font, argb);
        t.setLayout(params);
        parent.add(t);
        return t;
    }

    // a menu item that tells listener of its command
    public Layer addButton(Group g, Prototype listener, int id, String text) {
        return MenuStyle.current.addItem(g, listener, id, text);
    }

    // a corner button with text or an image
    public Layer addButton(Group g, int id, String text, Image img, int argb) {
        // Placed in the top-right corner, and it tells this screen its id.
        Layer button = MenuStyle.current.addButton(g, this, id, text, img, argb);
        button.setLayout(BUTTON_CORNER);
        return button;
    }

    public Layer addBackButton(Group g, int id) {
        Layer button = MenuStyle.current.addBackButton(g, this, id);
        // The style may give no back button, so the null is passed on.
        if (button != null) { button.setLayout(BACK_CORNER); }
        return button;
    }

    // an icon item with a text label
    public Item addItem(Group g, int id, String text, Image icon, String label) {
        Label iconLabel = new Label();
        iconLabel.setImage(icon);
        Label textLabel = new Label();
        textLabel.setText(label, MenuStyle.labelFont);
        textLabel.setColor(MenuStyle.labelColor);
        Item item = new Item(iconLabel, textLabel);
        // The id becomes a command through onMessage; create(2, 4) keeps the item to the
        // bottom-right corner.
        item.setType(id);
        item.setListener(this);
        item.setLayout(Point.create(2, 4));
        g.add(item);
        return item;
    }

    // sets the menu column out through the style
    public void layout(Group g) {
        // The style's layoutItems runs after this default layout is set, so it may replace it.
        g.setLayout(new Vector2(0, 2));
        MenuStyle.current.layoutItems(g);
    }

    // a free layer with an icon, placed by align and valign as in Point.create
    public Layer addLayer(String text, Image icon, int argb, int align, int valign) {
        // The layer is not added anywhere; the caller places it. It fills its parent and holds one
        // icon label placed by align and valign.
        Layer layer = new Layer();
        layer.setLayout(Point.FILL);
        Label label = new Label();
        label.setImage(icon);
        label.setColor(argb);
        label.setLayout(Point.create(align, valign));
        layer.add(label);
        return layer;
    }

    public Group addRow(Group page, Layout rowLayout, Point rowParams) {
        Group row = new Group();
        row.setLayout(rowLayout);
        // These are two overloads: the Layout sets how the children are placed, and the Point sets
        // where the row itself sits.
        row.setLayout(rowParams);
        page.add(row);
        return row;
    }

    // a toggle telling this screen 1 when turned on and 0 when turned off
    public SceneNode addToggle(Group row, Point params, int id, boolean on, Image offImg, Image onImg) {
        Toggle t = new Toggle(on, offImg, onImg);
        t.setType(id);
        t.setListener(this);
        t.setLayout(params);
        row.add(t);
        return t;
    }

    public void addFocusable(SceneNode n) {
        // focusables is cleared on every show, so call this from onBuild or onAttach.
        focusables.add(n);
    }

    // key 7 on the row fires the control in it
    public void addNavigationRow(Group row) {
        // Cleared on every show, like the focusables.
        navigationRows.add(row);
    }

    // padding of g: top, each side, bottom
    public void setPadding(Group g, int top, int side, int bottom) {
        g.padTop = top;
        g.padSide = side;
        g.padBottom = bottom;
    }

    public Point newLayout(int align, int valign) {
        return Point.create(align, valign);
    }

    // Message box

    public void showMessage(String text, boolean busy) {
        this.busy = busy;
        TextBox box = new TextBox(text, MenuStyle.messageFont, MenuStyle.dialogTextColor);
        box.setMultiline(true);
        // A busy box is not marked clickable, and key 7 is ignored while busy; only clearMessage
        // or closeMessage then removes it.
        box.setPending(!busy);
        box.setListener(this);
        messageBox = box;
        placeMessage();
    }

    // the box of the message: across the screen less the margins, centred
    private void placeMessage() {
        // Example: width 800, margin 40 and padding 20 give a box 720 wide, with the text measured
        // in 680. Text 100 high makes the box 140 high, with its top at (height - 140) / 2.
        int w = Application.width - 2 * MenuStyle.dialogMargin;
        mojo.ScissorRect r = new mojo.ScissorRect();
        messageBox.measure(r, w - 2 * MenuStyle.dialogPadding, Application.height);
        int h = r.height + 2 * MenuStyle.dialogPadding;
        messageBox.setBounds(MenuStyle.dialogMargin, (Application.height - h) / 2, w, h);
    }

    public void clearMessage() {
        messageBox = null;
        busy = false;
    }

    public void closeMessage() {
        clearMessage();
    }

    public boolean isBusy() {
        return busy;
    }

    // Per frame

    @Override
    public void update() {
        // Set again every frame because a pushed dialog may have taken it over. The tree is laid
        // out before the nodes update.
        MenuStyle.currentScreen = this;
        MenuStyle.current.onUpdate();
        relayout(root, 0);
        root.onUpdate();
        onUpdate();
    }

    public void onUpdate() { }

    @Override
    public void render() {
        // Drawing order: background, tree, focus frame, overlay text, and last the dimmed message
        // box over everything.
        drawBackground();
        root.draw();
        // The frame shows only while keys drive the focus, and never around an Indicator.
        if (remoteMode && focus != null && !(focus instanceof Indicator)) { drawFrame(focus, MenuStyle.highlightColor); }
        drawOverlay();
        if (messageBox != null) {
            drawBox(messageBox);
            messageBox.draw();
        }
    }

    public void drawBackground() {
        MenuStyle.current.onPaint();
    }

    // over the widgets: the version text on the main menu
    public void drawOverlay() {
        if (this == MainMenuScreen.instance && MenuStyle.versionText != null) {
            mojo.TextImage t = MenuStyle.hintFont.createText();
            t.setText(MenuStyle.versionText, 0);
            t.setColor(MenuStyle.titleHighlightColor);
            // Anchor 10 is the right and bottom bits of Point's list, so the text ends at the
            // bottom-right corner less the margin.
            t.draw(Application.width - MenuStyle.versionMargin, Application.height - MenuStyle.versionMargin, 10);
        }
    }

    // the screen dimmed, and the box of n over it
    static void drawBox(SceneNode n) {
        // Only the colour's RGB is kept, with alpha forced to 0x80: 0xff102030 becomes 0x80102030.
        mojo.Graphics.fillRect(MenuStyle.dialogDimColor & 0xffffff | 0x80000000, 0, 0, Application.width, Application.height);
        mojo.Graphics.fillRect(MenuStyle.dialogShadowColor, n.left, n.top, n.width, n.height);
        drawFrame(n.left, n.top, n.width, n.height, MenuStyle.dialogBorderColor);
    }

    private static void drawFrame(SceneNode n, int argb) {
        // Half the padding goes on each side: a padding of 8 grows the frame around a 100-wide
        // node to 108.
        int p = MenuStyle.highlightPadding / 2;
        drawFrame(n.left - p, n.top - p, n.width + 2 * p, n.height + 2 * p, argb);
    }

    private static void drawFrame(int x, int y, int w, int h, int argb) {
        // Each edge is 2 pixels thick and lies inside the given rectangle.
        mojo.Graphics.fillRect(argb, x, y, w, 2);
        mojo.Graphics.fillRect(argb, x, y + h - 2, w, 2);
        mojo.Graphics.fillRect(argb, x, y, 2, h);
        mojo.Graphics.fillRect(argb, x + w - 2, y, 2, h);
    }

    @Override
    public void sizeChanged(int w, int h) {
        onSizeChanged(w, h);
    }

    public void onSizeChanged(int w, int h) {
        relayout(root, 0);
    }

    // Input

    @Override
    public void keyPressed(int key) {
        onKey(key);
    }

    @Override
    public void keyReleased(int key) {
        onKeyUp(key);
    }

    @Override
    public void pointerPressed(int x, int y) {
        onPress(x, y);
    }

    @Override
    public void pointerDragged(int x, int y) {
        onDrag(x, y);
    }

    @Override
    public void pointerReleased(int x, int y) {
        onRelease(x, y);
    }

    public SceneNode getFocus() {
        return focus;
    }

    // Keys 3 and 5 move the focus back, 4 and 6 on (5 and 6 step a focused slider), 7 fires it.
    public void onKey(int key) {
        if (messageBox != null) {
            // While a box is up, every key stops here; only key 7 closes the box, and only when it
            // is not busy.
            if (key == 7 && !busy) { onMessage(0, messageBox, null); }
            return;
        }
        if (key < 3 || key > 7) { return; }
        // Set by any move key, even when there is nothing to focus.
        remoteMode = true;
        if (focusList.isEmpty()) { return; }
        // The first key only picks the first stop, except key 7, which then fires it at once.
        if (focus == null) {
            focus = focusList.get(0);
            if (key != 7) { return; }
        }
        if (key == 7) {
            fire(focus);
        } else if (focus instanceof SliderControl && (key == 5 || key == 6)) {
            SliderControl s = (SliderControl) focus;
            s.setValue(s.getValue() + (key == 5 ? -1 : 1));
        } else {
            int i = focusList.indexOf(focus) + (key == 3 || key == 5 ? -1 : 1);
            // The index wraps around: with 4 stops, key 3 on the first gives (-1 + 4) % 4 = 3, the
            // last stop.
            focus = focusList.get((i + focusList.size()) % focusList.size());
        }
    }

    private void fire(SceneNode n) {
        // A navigation row hands key 7 to its first clickable descendant, searched depth-first.
        if (navigationRows.contains(n)) { n = firstPending(n); }
        n.onKeyPressed(7);
    }

    private static SceneNode firstPending(SceneNode n) {
        if (n.isPending()) { return n; }
        if (n instanceof Group) {
            Group g = (Group) n;
            for (int i = 0; i < g.getChildCount(); i++) {
                SceneNode r = firstPending(g.getChild(i));
                if (r != null) { return r; }
            }
        }
        return null;
    }

    public void onKeyUp(int key) { }

    // A press goes to the clickable node under it (only to the message box while one is up).
    public void onPress(int x, int y) {
        // Clearing remote mode hides the focus frame.
        remoteMode = false;
        SceneNode n = messageBox != null ? messageBox : root.pick(x, y);
        root.setPointerTarget(n);
        if (n != null) {
            // The tapped node takes the focus only if it is in the focus list.
            if (focusList.contains(n)) { focus = n; }
            n.onPointerDown(x, y);
        }
    }

    public void onDrag(int x, int y) {
        // The press target gets every move, even outside its bounds.
        SceneNode n = root.getPointerTarget();
        if (n != null) { n.onPointerMove(x, y); }
    }

    public void onRelease(int x, int y) {
        SceneNode n = root.getPointerTarget();
        // The target is cleared before the handler runs, so a handler that changes screens leaves
        // no stale target.
        root.setPointerTarget(null);
        if (n != null) { n.onPointerUp(x, y); }
    }

    // Events

    // A node of the tree fires its command; a tap on the message box closes it.
    @Override
    public void onMessage(int msg, Object sender, Object data) {
        // The null check stops a null sender from matching an absent box. Any other node sender
        // has its type passed on as the command.
        if (sender == messageBox && sender != null) {
            closeMessage();
        } else if (sender instanceof SceneNode) {
            onCommand(((SceneNode) sender).getType());
        }
    }

    // command 1 is the back button
    protected void onCommand(int cmd) {
        // Only the back command is handled here; subclasses override onCommand for the rest.
        if (cmd == 1) { onQuit(); }
    }

    // Leaving

    @Override
    protected void onBack() {
        // The platform's back goes the same way as the back button.
        onQuit();
    }

    protected void onQuit() {
        close();
    }

    // Pops the screen if it was pushed; otherwise shows backScene, else the main menu, and the
    // main menu itself quits.
    public void close() {
        super.onBack();
        if (Application.current.getScreen() != this) { return; }
        if (backScene != null) {
            Application.current.showScreen(backScene);
        } else if (MainMenuScreen.instance != null && MainMenuScreen.instance != this) {
            Application.current.showScreen(MainMenuScreen.instance);
        } else if (Platform.context instanceof android.app.Activity) {
            ((android.app.Activity) Platform.context).finish();
        }
    }

    // A toggle: firing (a tap or key 7) turns it over and tells its listener 1 for on, 0 for off.
    static final class Toggle extends Label {
        private boolean on;
        private final Image offImg;
        private final Image onImg;

        Toggle(boolean on, Image offImg, Image onImg) {
            this.offImg = offImg;
            this.onImg = onImg;
            // Clickable, so it can be tapped and can take focus; the starting image is set here.
            setPending(true);
            set(on);
        }

        private void set(boolean v) {
            on = v;
            setImage(on ? onImg : offImg);
        }

        @Override
        public void onEvent(int msg, Object data) {
            set(!on);
            // The state flips first, so the number passed on is the new state.
            super.onEvent(on ? 1 : 0, data);
        }
    }
}
