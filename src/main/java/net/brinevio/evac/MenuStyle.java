/*
 * Holds the theme as static fields that screens read directly, plus instance hooks that Screen
 * calls. onBuild runs after each build, onUpdate every frame, onPaint for the background and
 * onMenu when a menu is entered. Dialogs skip onBuild and onMenu. The current style is always the
 * last one constructed.
 */
package net.brinevio.evac;

import mojo.Font;
import mojo.Image;
import mojo.Prototype;

/**
 * The menu theme: fonts, colours and sizes, the builders of buttons and items, and hooks for the
 * background. Making one makes it the current style.
 */
public abstract class MenuStyle extends Prototype {
    public static MenuStyle current;
    // the screen that is using the style
    public static Screen currentScreen;

    public static Font itemFont, labelFont, headlineFont, textFont, messageFont, subtitleFont, hintFont,
            headerFont, footerFont, scoreFont, dialogFont, buttonFont;
    public static int itemColor, itemPadding, itemWidth, itemSpacing, labelColor, labelAlign, labelPadding,
            labelHeight, titleColor, titleShadowColor, titleHighlightColor, versionMargin, scoreSize, rowHeight,
            rowSpacing, rowPadding, rowWidth, scoreColor, rankColor, scoreShadowColor, dialogPadding,
            dialogMargin, dialogWidth, dialogDimColor, dialogTextColor, dialogShadowColor, dialogTitleColor,
            dialogBorderColor, buttonHeight, buttonPadding, buttonWidth, buttonColor, buttonShadowColor,
            leaderboardIndex, scoreDigits, columnCount, highlightColor, highlightPadding;
    public static String versionText;
    public static int[] leaderboardIds;
    public static String[] leaderboardTitles;

    public int backgroundId;
    public int musicId;

    protected MenuStyle() {
        // Making another style replaces this one for every screen.
        current = this;
    }

    // a button with text and/or an image that tells listener of command id
    public Layer addButton(Group root, Prototype listener, int id, String text, Image img, int argb) {
        Layer button = new Layer();
        // The type is the command id. A tap reaches the listener's onMessage, and a Screen
        // listener turns the type into onCommand(id).
        button.setType(id);
        button.setListener(listener);
        // The image label goes in before the text, so the text draws over it.
        if (img != null) {
            Label imageLabel = new Label();
            imageLabel.setImage(img);
            // argb tints only the image; the text takes buttonColor.
            imageLabel.setColor(argb);
            imageLabel.setLayout(Point.FILL);
            button.add(imageLabel);
        }
        if (text != null) {
            Screen.addText(button, text, buttonFont, buttonColor, Point.FILL);
        }
        root.add(button);
        return button;
    }

    public Layer addSideButton(Group root, Prototype listener, int id, String text, Image img, int argb) {
        // This is the same as addButton unless a style overrides it.
        return addButton(root, listener, id, text, img, argb);
    }

    /**
     * May return null; Screen.addBackButton allows for that.
     */
    public abstract Layer addBackButton(Group root, Prototype listener, int id);

    // a menu item: its text, telling listener of command id
    public abstract Layer addItem(Group root, Prototype listener, int id, String text);

    // sizes the menu column that Screen.layout sets out
    public abstract void layoutItems(Group root);

    /**
     * Runs every frame from Screen.update, before the tree is laid out.
     */
    public abstract void onUpdate();

    // once each time a menu is built
    protected abstract void onBuild();

    // the background
    protected abstract void onPaint();

    // on entering a menu; it may queue dialogs to show
    protected abstract void onMenu(DialogQueue q);
}
