/*
 * Checks how buying the full version moves the game out of trial: the purchase screen's answer
 * messages, ownership across a new start, restore from Options, and the trial's locks on levels 5
 * and 9. Purchases go through the store that Platform.getPurchaseService returns, which answers
 * unpaid until a test calls pay with the trial product id. The request runs on a background
 * thread, so awaitMessage pumps frames until the expected message appears, and buy wraps the whole
 * round trip from Level Select and back. Level Select's isFinished and Platform.trialMode are the
 * signs of ownership checked throughout.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.BillingStandIn;

import mojo.Application;
import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase screen's answers, restore from Options and the trial's gates. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /** The store that the start made: it answers unpaid until this test pays. */
    static BillingStandIn store()
    {
        return (BillingStandIn) Platform.getPurchaseService();
    }

    private static String message(Screen s)
    {
        // The message box stays null until an answer arrives.
        return s.messageBox == null ? null : ((TextBox) s.messageBox).getText();
    }

    // The request runs on a background thread; its answer arrives in a later frame.
    private static void awaitMessage(Start s, Screen screen, String text) throws InterruptedException
    {
        // Polls up to 400 times, sleeping 5 ms and running a frame each time, which gives the
        // worker at least two seconds; the final assert then reports whatever text is shown.
        for (int i = 0; i < 400 && !text.equals(message(screen)); i++)
        {
            Thread.sleep(5);
            s.frames(1);
        }
        assertEquals(text, message(screen));
    }

    /** Level Select's buy key (15), then the buy key (7) on the purchase screen. */
    private static void buy(Start s, String answer) throws InterruptedException
    {
        Application.current.showScreen(LevelSelectScreen.instance);
        s.frames(1);
        // The buy button (item 6) is there only in trial, so it is checked before key 15.
        assertNotNull("the buy button", MenuTest.find(s, 6));
        s.key(15);
        assertTrue(s.scene() instanceof PurchaseScreen);
        Screen screen = (Screen) s.scene();
        s.key(7);
        awaitMessage(s, screen, answer);
        // Back closes the purchase screen and must return to Level Select, whether the answer was
        // a failure or a thanks.
        s.back();
        assertSame(LevelSelectScreen.instance, s.scene());
    }

    /** RESTORE PURCHASES (13) on Options. */
    static void restore(Start s)
    {
        Application.current.showScreen(OptionsScreen.instance);
        s.frames(1);
        // The item is pressed directly with key 7 rather than tapped, and two frames let the
        // restore finish.
        MenuTest.find(s, 13).onKeyPressed(7);
        s.frames(2);
    }

    private static String trialProduct()
    {
        return Sku.get("trial").productId;
    }

    @Test
    public void unpaidTheTrialStaysAndPaidTheFullVersionIsOwnedForGood() throws InterruptedException
    {
        Start s = new Start();
        buy(s, "Purchase Failed");
        assertFalse(LevelSelectScreen.instance.isFinished());
        assertTrue(Platform.trialMode);

        // Paying before the second buy makes the store answer with success.
        store().pay(trialProduct());
        buy(s, "Thank you!");
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
        assertNull("the buy button goes", MenuTest.find(s, 6));

        // A new start (with a new, unpaid store) keeps the full version.
        s.pause();
        // The new Start makes a fresh, unpaid store, so the full version here must come from the
        // save.
        new Start();
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
    }

    @Test
    public void aPurchaseAfterTheLauncherOpensTheGameAgainIsOwned() throws InterruptedException
    {
        // back on the main menu closes the game; the launcher opens it again in the same process
        Start s = new Start().frames(3);
        // Back on the main menu finishes the activity; the controller is torn down and a Start
        // made with newProcess false, which keeps the statics as a relaunch in the same process
        // would.
        s.back();
        assertTrue(s.activity.isFinishing());
        s.controller.pause().stop().destroy();
        s = new Start(1280, 720, false);
        assertTrue(s.scene() instanceof MainMenuScreen);

        store().pay(trialProduct());
        buy(s, "Thank you!");
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
        assertNull("the buy button goes", MenuTest.find(s, 6));
    }

    @Test
    public void restoreFromOptionsGivesBackWhatTheStoreHolds()
    {
        Start s = new Start();
        // the store holds nothing yet
        restore(s);
        // With nothing in the store, flag 16 stays false and trial mode stays on.
        assertFalse(Application.current.getFlag(16));
        assertTrue(Platform.trialMode);

        store().pay(trialProduct());
        restore(s);
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
    }

    @Test
    public void inTrialLevelFiveOpensBehindTheUpgradePromptAndLevelNineShowsItAloneUntilBought()
            throws InterruptedException
    {
        Start s = OtherScreensTest.levelSelect(0xff);
        LevelSelectScreen select = LevelSelectScreen.instance;
        // Mask 0xff puts the cursor on index 8, level 9.
        assertEquals(8, OtherScreensTest.selected());
        // level 5 (up a row): started behind the prompt, which goes on to it
        s.key(3).key(7);
        assertTrue(s.scene() instanceof UpgradePrompt);
        s.back();
        assertSame(GameScene.current, s.scene());
        assertEquals(4, GameScene.current.levelIndex);

        // level 9: the prompt alone, over Level Select; BUY opens the purchase screen
        Application.current.showScreen(select);
        // Key 4 returns to index 8; there the prompt comes with no game behind it, over Level
        // Select.
        s.frames(1).key(4).key(7);
        assertTrue(s.scene() instanceof UpgradePrompt);
        assertSame(select, s.scene().backScene);
        s.key(7);
        Screen purchase = (Screen) s.scene();
        assertTrue(purchase instanceof PurchaseScreen);
        store().pay(trialProduct());
        s.key(7);
        awaitMessage(s, purchase, "Thank you!");
        // The first back closes the purchase screen to the prompt, the second closes the prompt to
        // Level Select.
        s.back();
        assertTrue(s.scene() instanceof UpgradePrompt);
        s.back();
        assertSame(select, s.scene());

        // bought: both open at once
        s.key(7);
        // Once bought, key 7 starts level 9 at once, and level 5 below opens with no prompt.
        assertSame(GameScene.current, s.scene());
        assertEquals(8, GameScene.current.levelIndex);
        Application.current.showScreen(select);
        s.frames(1).key(3).key(7);
        assertSame(GameScene.current, s.scene());
        assertEquals(4, GameScene.current.levelIndex);
    }
}
