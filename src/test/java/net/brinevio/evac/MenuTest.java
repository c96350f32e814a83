/*
 * Drives the menus through a Start activity and taps their controls by command type. find walks
 * the visible scene tree of the top screen for a pending node of that type, and tap hits the
 * centre of that node. The tests cover the main menu layout and quitting with and without the
 * confirm dialog. They also cover option sliders and toggles that survive a pause, and the
 * pause-menu routes. The rest check the reminder dialog on a device with the needed features and
 * the way to Profile and About. tearDown clears the static Application.quitPending, since one test
 * sets it.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import mojo.Application;
import mojo.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menus: main menu, pause, options, reminder, back, and the way to Profile and About. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    /** The visible nodes of the top screen whose command is type. */
    static SceneNode find(Start s, int type)
    {
        ArrayList<SceneNode> all = new ArrayList<SceneNode>();
        collect(((Screen) s.scene()).root, all);
        for (SceneNode n : all)
        {
            // Only nodes for which isPending holds count; the first match in depth-first order is
            // returned, or null if none matches.
            if (n.getType() == type && n.isPending()) return n;
        }
        return null;
    }

    static void collect(SceneNode n, ArrayList<SceneNode> out)
    {
        // An invisible node hides its whole subtree, so a hidden control is never found or tapped.
        if (!n.isVisible()) return;
        out.add(n);
        if (n instanceof Group)
        {
            for (int i = 0; i < ((Group) n).getChildCount(); i++) collect(((Group) n).getChild(i), out);
        }
    }

    static Start tap(Start s, int type)
    {
        SceneNode n = find(s, type);
        assertNotNull("no control " + type + " on " + s.scene().getClass().getSimpleName(), n);
        // The centre of the node's box, in the game coordinates that tap takes.
        return s.tap(n.left + n.width / 2, n.top + n.height / 2);
    }

    @After
    public void tearDown()
    {
        // Static, so a value left set would carry into the next test.
        Application.quitPending = false;
    }

    @Test
    public void mainMenuShowsItsItems()
    {
        Start s = new Start().frames(3);
        assertTrue(s.scene() instanceof MainMenuScreen);
        assertTrue(MenuStyle.current instanceof MainMenu);
        assertEquals("EVAC 2.4.4-48 ", MenuStyle.versionText);
        String[] names = {"START", "SCORES", "OPTIONS", "ABOUT"};
        for (int i = 0; i < 4; i++)
        {
            // Command types 1 to 4 are the items in order; each is an Indicator whose first child
            // holds its label.
            SceneNode item = find(s, i + 1);
            assertTrue(item instanceof Indicator);
            assertEquals(names[i], ((TextBox) ((Group) item).getChild(0)).getText());
            // one under the other, inside the screen
            assertTrue(item.top >= 0 && item.top + item.height <= Application.height);
            // Each item's top lies below the top of the item before it.
            if (i > 0) assertTrue(find(s, i).top < item.top);
        }
    }

    @Test
    public void backQuitsOrAsksFirst()
    {
        Start s = new Start().frames(3);
        // With quitPending set, back opens a dialog; command 0 there returns to the menu without
        // finishing the activity.
        Application.quitPending = true;
        s.back();
        assertTrue(s.scene() instanceof Dialog);
        tap(s, 0);
        assertTrue(s.scene() instanceof MainMenuScreen);
        assertFalse(s.activity.isFinishing());
        Application.quitPending = false;
        // With it cleared, back finishes the activity at once.
        s.back();
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void optionsSetMusicSoundsAndToggles()
    {
        Start s = new Start().frames(3);
        tap(s, 3);
        assertSame(OptionsScreen.instance, s.scene());
        // Commands 8 and 7 set the music setting to 0 and then 100; command 6 sets sound to 0.
        tap(s, 8);
        assertEquals(0, Platform.getSetting(0));
        tap(s, 7);
        assertEquals(100, Platform.getSetting(0));
        tap(s, 6);
        assertEquals(0, Platform.getSetting(1));
        // the sound slider by keys: focus it, then step right
        Screen o = (Screen) s.scene();
        while (!(o.getFocus() instanceof SliderControl) || o.getFocus().getType() != 3) s.key(4);
        // Key 4 has moved focus to the slider of type 3; two presses of key 6 step sound from 0 to
        // 20, 10 per press.
        s.key(6).key(6);
        assertEquals(20, Platform.getSetting(1));
        boolean dialogs = Application.current.getFlag(4);
        // Command 11 flips flag 4.
        tap(s, 11);
        assertEquals(!dialogs, Application.current.getFlag(4));
        // paused on this screen, the next start keeps what the sliders set
        s.pause();
        // The new Start reads the settings back, so 20 survives the pause.
        new Start();
        assertEquals(20, Platform.getSetting(1));
    }

    @Test
    public void optionsOnAShieldOfferOverscanInsteadOfDialogs()
    {
        // With this system feature, command 11 is missing from Options and command 14 flips flag
        // 32 instead.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.nvidia.feature.shield", true);
        Start s = new Start().frames(3);
        tap(s, 3);
        assertTrue(find(s, 11) == null);
        boolean overscan = Application.current.getFlag(32);
        tap(s, 14);
        assertEquals(!overscan, Application.current.getFlag(32));
    }

    @Test
    public void pauseMenuContinuesRestartsAndQuits()
    {
        Start s = new Start().frames(3);
        GameScene game = (GameScene) mojo.Prototype.lookup(9);
        game.startLevel(0);
        Application.current.showScreen(game);
        // With PauseMenu pushed over the game, 3 opens Options and back returns to the pause menu.
        // 1 continues the same game, 2 restarts level index 0, and 4 leaves for Level Select.
        Application.current.pushScreen(PauseMenu.instance);
        s.frames(1);
        tap(s, 3);
        assertSame(OptionsScreen.instance, s.scene());
        s.back();
        assertSame(PauseMenu.instance, s.scene());
        tap(s, 1);
        assertSame(game, s.scene());
        Application.current.pushScreen(PauseMenu.instance);
        s.frames(1);
        tap(s, 2);
        assertSame(game, s.scene());
        assertEquals(0, game.levelIndex);
        Application.current.pushScreen(PauseMenu.instance);
        s.frames(1);
        tap(s, 4);
        assertSame(LevelSelectScreen.instance, s.scene());
    }

    /** Feature 13 on, and the reminder time two days back. */
    static void signedDevice()
    {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        // The install time is moved back 2 * 24 * 60 * 60 * 1000 ms, two days.
        pm.setSystemFeature("com.google.android.feature.GOOGLE_EXPERIENCE", true);
        pm.getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
    }

    @Test
    public void reminderShowsOnMenuEntryAndCanBeTurnedOff()
    {
        signedDevice();
        // an account on the device: the start signs it in
        org.robolectric.Shadows.shadowOf(android.accounts.AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()))
                .addAccount(new android.accounts.Account("player", "com.google"));
        // The account name player is what the main menu and Profile then show.
        Start s = new Start().frames(3);
        assertTrue(s.scene() instanceof MainMenuScreen);
        // Command 5 on the main menu shows the signed-in name.
        tap(s, 5);
        assertTrue(OtherScreensTest.texts(s).contains("player"));
        // Options -> Profile says the same
        Application.current.showScreen(OptionsScreen.instance);
        tap(s.frames(1), 2);
        assertSame(ProfileScreen.instance, s.scene());
        assertTrue(OtherScreensTest.texts(s).contains("player"));
        assertFalse(OtherScreensTest.texts(s).contains("NOT SIGNED IN"));
        // owned (paid through the store), flag 64 on by default: the reminder comes with the menu
        PurchaseTest.store().pay(Sku.get("trial").productId);
        // After paying for the trial SKU and restoring, the reminder dialog appears the next time
        // the main menu comes up.
        PurchaseTest.restore(s);
        assertTrue(Application.current.getFlag(64));
        Application.current.showScreen(MainMenuScreen.instance);
        s.frames(1);
        Dialog d = (Dialog) s.scene();
        assertEquals("ENJOYING EVAC?", d.title);
        // Command 2 on the dialog clears flag 64, so the next main menu shows without the
        // reminder.
        tap(s, 2);
        assertTrue(s.scene() instanceof MainMenuScreen);
        assertFalse(Application.current.getFlag(64));
        Application.current.showScreen(MainMenuScreen.instance);
        assertTrue(s.frames(1).scene() instanceof MainMenuScreen);
    }

    @Test
    public void optionsOpensProfileAndMainMenuOpensAbout()
    {
        Start s = new Start().frames(3);
        tap(s, 4);
        assertSame(AboutScreen.instance, s.scene());
        assertTrue(OtherScreensTest.texts(s).contains(MenuStyle.versionText));
        s.back();
        assertTrue(s.scene() instanceof MainMenuScreen);
        // Command 3 opens Options, and command 2 there opens Profile.
        tap(s, 3);
        tap(s, 2);
        assertSame(ProfileScreen.instance, s.scene());
    }
}
