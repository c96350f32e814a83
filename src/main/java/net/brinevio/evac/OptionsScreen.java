/*
 * Builds the options page: music and sound sliders, then toggles shown only when the platform
 * supports them, and a restore-purchases row when payments are possible. Each control and button
 * reports back to onMessage. The source chooses the branch: the reset confirmation dialog, the
 * purchase service, or a scene node whose type selects the action. Slider positions run from 0 to
 * 10 and map to platform settings 0 to 100, which EvacGame.refreshMusic then applies; leaving
 * through onQuit refreshes them again.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Prototype;
import mojo.Font;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;
import mojo.iap.PurchaseService;

public final class OptionsScreen extends Screen
{
    /**
     * Single shared screen, created when the class loads.
     */
    static OptionsScreen instance = new OptionsScreen();

    private SliderControl musicSlider;
    private SliderControl soundSlider;
    /**
     * Confirmation dialog, built anew on each enter from the lines of prototype 124; its replies 0
     * and 1 come back to onMessage.
     */
    private Dialog menu;


    @Override
    protected final void onEnter()
    {
        Strings restore = (Strings) Prototype.lookup(124);
        menu = new Dialog(2, restore.lines);
        menu.setListener((Prototype) this);

        super.onEnter();
    }

    @Override
    protected final void onBuild(Group page)
    {
        setPadding(page, 16, 0, 0);
        page.setLayout(new Vector2(8, 2));

        // Settings hold 0 to 100 and are divided by 10 to give slider steps, so 75 shows as step
        // 7.
        int musicValue = Platform.getSetting(0);
        int soundValue = Platform.getSetting(1);

        final Font kListFont = MainMenu.itemFont;

        // UI resources
        Image buttonBg = Resources.getImage(38);
        Image sliderBg = Resources.getImage(37);
        Image disabledKey = Resources.getImage(35);
        Image enabledKey = Resources.getImage(34);

        Resources.getImage(23);

        final Vector2 kListRowSpacing = new Vector2(0, 2);
        final Point kListRowPadding = new Point();
        kListRowPadding.marginLeft = 8;
        kListRowPadding.marginRight = 8;
        kListRowPadding.gravity = 5;

        Point kListItemPadding = new Point();
        kListItemPadding.marginLeft = 0;
        kListItemPadding.marginRight = 0;

        final SplitLayout kVertSplitLayout = new SplitLayout(16, 1);

        final Point kVertSplitParams1 = new Point();
        kVertSplitParams1.setWeight(90, 1);
        kVertSplitParams1.marginLeft = 8;
        kVertSplitParams1.marginRight = 8;
        final Point kVertSplitParams2 = new Point();
        kVertSplitParams2.gravity = 2;
        final Point kVertSplitParams3 = new Point();
        kVertSplitParams3.gravity = 1;

        // slider with two labels
        Group listItem = addRow(page, kListRowSpacing, kListRowPadding);
        // label (music)
        addText(listItem, "MUSIC", kListFont, 0xFF000000, kListItemPadding);
        // Music uses slider type 4 with end labels 7 and 8; onMessage case 4 writes setting 0.
        musicSlider = addSlider(listItem, 4, 16, musicValue / 10, sliderBg, buttonBg, 7, 8);
        addFocusable(musicSlider);

        // slider with two labels
        listItem = addRow(page, kListRowSpacing, kListRowPadding);
        // label (soundfx)
        addText(listItem, "SOUNDS", kListFont, 0xFF000000, kListItemPadding);
        // Sound uses slider type 3 with end labels 5 and 6; onMessage case 3 writes setting 1.
        soundSlider = addSlider(listItem, 3, 16, soundValue / 10, sliderBg, buttonBg, 5, 6);
        addFocusable(soundSlider);

        // character toggle option
        if (! EvacGame.hasShield)
        {
            // The DIALOGS toggle has type 11, drives flag 4, and is left out when
            // EvacGame.hasShield is set.
            listItem = addRow(page, kVertSplitLayout, kVertSplitParams1);
            // label (dialogs)
            addText(listItem, "DIALOGS", kListFont, 0xFF000000, kVertSplitParams2);
            // button (toggle)
            addToggle(listItem, kVertSplitParams3, 11, Application.current.getFlag(4), disabledKey, enabledKey);
            addFocusable((SceneNode) listItem);
            addNavigationRow(listItem);
        }

        // vibration toggle option
        if (Platform.hasFeature(7))
        {
            // The VIBRATIONS toggle has type 9, drives flag 1, and appears only with platform
            // feature 7.
            listItem = addRow(page, kVertSplitLayout, kVertSplitParams1);
            // label (vibrations)
            addText(listItem, "VIBRATIONS", kListFont, 0xFF000000, kVertSplitParams2);
            // button (toggle)
            addToggle(listItem, kVertSplitParams3, 9, Application.current.getFlag(1), disabledKey, enabledKey);
            addFocusable((SceneNode) listItem);
            addNavigationRow(listItem);
        }

        // overscan border option
        if (Platform.hasFeature(12))
        {
            // The OVERSCAN toggle has type 14, drives flag 32 and the platform overscan, and
            // appears only with feature 12, the same feature load checks before reapplying it.
            listItem = addRow(page, kVertSplitLayout, kVertSplitParams1);
            // label (overscan)
            addText(listItem, "OVERSCAN", kListFont, 0xFF000000, kVertSplitParams2);
            // button (toggle)
            addToggle(listItem, kVertSplitParams3, 14, Application.current.getFlag(32), disabledKey, enabledKey);
            addFocusable((SceneNode) listItem);
            addNavigationRow(listItem);
        }

        // restore purchases option, only if a purchase service is available
        PurchaseService purchases = Platform.getPurchaseService();
        if (purchases != null && purchases.canMakePayments())
        {
            listItem = addRow(page, kVertSplitLayout, kVertSplitParams1);
            // label (restore purchases)
            addText(listItem, "RESTORE PURCHASES", kListFont, 0xFF000000, kVertSplitParams2);

            Image buyButton = Resources.getImage(36);
            // Both images are the same and the toggle starts on; its type 13 starts a restore in
            // onMessage.
            addToggle(listItem, kVertSplitParams3, 13, true, buyButton, buyButton);
            addFocusable((SceneNode) listItem);
            addNavigationRow(listItem);
        }
    }

    /**
     * Adds a row of left label, slider and right label. The left label gets textBegin and the
     * right label gets textEnd. onMessage snaps the slider to 0 for the textBegin ids (6, 8) and
     * to 10 for the textEnd ids (5, 7). The slider maximum is 10.
     */
    private SliderControl addSlider(Group parent, int id, int range, int value, Image background, Image fill, int textEnd, int textBegin)
    {
        Image enabledLabel = Resources.getImage(40);
        Image disabledLabel = Resources.getImage(39);
        // target
        SliderControl buttonTarget = new SliderControl();
        // The id becomes the node type that onMessage switches on.
        buttonTarget.setType(id);

        // input settings
        buttonTarget.setSize(16, 16);
        buttonTarget.setMax(10);
        buttonTarget.setValue(value);
        buttonTarget.setImages(background, fill);
        buttonTarget.setListener(this);

        // list item layout
        Group listFrame = new Group();
        listFrame.setLayout(new Vector2(16, 1));

        // label left of the slider
        Label labelEnd = new Label();
        labelEnd.setType(textBegin);
        labelEnd.setImage(disabledLabel);
        labelEnd.setPending(true);
        labelEnd.setListener(this);

        // label right of the slider
        Label labelBegin = new Label();
        labelBegin.setType(textEnd);
        labelBegin.setImage(enabledLabel);
        labelBegin.setPending(true);
        labelBegin.setListener(this);

        // assemble list item and register with parent
        listFrame.add(labelEnd);
        listFrame.add(buttonTarget);
        listFrame.add(labelBegin);
        parent.add((SceneNode) listFrame);

        return buttonTarget;
    }

    @Override
    protected final void onAttach(Group page)
    {
        // Back button type 1 routes to onQuit; the Profile button, type 2, pushes ProfileScreen.
        addBackButton(page, 1);

        addButton(page, 2, "Profile", null, -1);
    }

    @Override
    public final void onMessage(int msg, Object source, Object param)
    {
        // Dialog replies: 0 returns to this screen; 1 resets level progress, sets flag 4 and goes
        // to the main menu.
        if (source == menu)
        {
            switch (msg)
            {
                case 0 :
                    // back to options
                    Application.current.showScreen(this);
                    break;
                case 1 :
                    // reset game state
                    LevelSelectScreen.instance.resetProgress();

                    Application.current.setFlag(4, true);
                    Application.current.showScreen(MainMenuScreen.instance);
                    break;
            }
        }
        else if (source instanceof PurchaseService)
        {
            // obtain a reference to purchase service
            PurchaseService ps = Platform.getPurchaseService();
            switch (msg)
            {
                case 3:

                    // Messages 3 and 4 end a restore: the screen stops listening and rebuilds, so
                    // its rows reflect the new purchase state; message 4 also clears flag 16.
                    ps.removeListener(this);
                    rebuild();
                    break;

                case 4:

                    Application.current.setFlag(16, false);
                    ps.removeListener(this);
                    rebuild();
                    break;
            }
        }
        else
        {
            // Any other source is treated as a scene node, and msg carries the control's value,
            // such as a slider position or a toggle state.
            switch (((SceneNode) source).getType())
            {
                case 1:
                    onQuit();
                    break;

                case 2:
                    {
                        Application.current.playClick();

                        ProfileScreen pick = ProfileScreen.instance;
                        Application.current.pushScreen(pick);
                        break;
                    }

                // Slider position times 10 becomes the setting, so step 4 stores 40; refreshMusic
                // then plays or stops the music from it.
                case 3: Platform.setSetting(1, msg * 10); EvacGame.instance.refreshMusic(); break;
                case 4: Platform.setSetting(0, msg * 10); EvacGame.instance.refreshMusic(); break;
                // The end labels snap the sliders to full or silent.
                case 5: soundSlider.setValue(10); break;
                case 6: soundSlider.setValue(0); break;
                case 7: musicSlider.setValue(10); break;
                case 8: musicSlider.setValue(0); break;

                // Toggle messages are non-zero when the toggle is switched on.
                case 9:
                    Sounds.playNext();
                    Application.current.setFlag(1, msg != 0);
                    break;

                case 10:
                    Sounds.playNext();
                    Application.current.setFlag(2, msg != 0);
                    break;

                case 11:
                    Sounds.playNext();
                    Application.current.setFlag(4, msg != 0);
                    break;

                case 12:
                    Sounds.playNext();
                    // Pushes the confirmation dialog built in onEnter.
                    Application.current.pushScreen(menu);
                    break;

                case 13:
                    {
                        Application.current.playClick();

                        PurchaseService ps = Platform.getPurchaseService();
                        if (ps == null || ! ps.canMakePayments())
                        {
                            onQuit();
                        }
                        showMessage("Restoring Purchases...", true);
                        // The screen registers itself before requesting a restore, so messages 3
                        // and 4 reach it.
                        ps.addListener(this);
                        ps.requestRestore();
                        break;
                    }

                case 14:
                    {
                        Application.current.playClick();
                        // Overscan is applied at once and stored in flag 32, so load can reapply
                        // it on the next start.
                        Platform.setOverscan(msg != 0);
                        Application.current.setFlag(32, msg != 0);
                        break;
                    }
            }
        }
	}

    @Override
    public final void onQuit()
    {
        // reapply the stored settings before leaving
        EvacGame.instance.refreshMusic();
        super.onQuit();
    }
}
