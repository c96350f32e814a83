/*
 * A screen shown before moving on to another scene. show stores that scene as backScene on the
 * single instance and displays the screen. BUY (command 2) pushes scene 116 over it, and any other
 * command calls close.
 */
package net.brinevio.evac;

import mojo.Prototype;
import mojo.Scene;

/**
 * The trial's gate: offers the full version (BUY opens the purchase screen over it), then goes on
 * to the scene it was shown for (CONTINUE or back).
 */
public final class UpgradePrompt extends Screen {
    private static final UpgradePrompt instance = new UpgradePrompt();

    public static void show(Scene next) {
        instance.backScene = next;
        EvacGame.instance.showScreen(instance);
    }

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, "FULL VERSION", MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        addText(page, "More levels come with the full version.", MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
        Group menu = new Group();
        page.add(menu);
        addButton(menu, this, 2, "BUY");
        addButton(menu, this, 1, "CONTINUE");
        layout(menu);
    }

    @Override
    protected final void onCommand(int command) {
        // The sound plays for every command, before either branch runs.
        Sounds.playNext();
        if (command == 2) {
            EvacGame.instance.pushScreen((Scene) Prototype.lookup(116));
        } else {
            // Every command other than 2 lands here, so CONTINUE (1) and any other id both close
            // the prompt.
            close();
        }
    }
}
