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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase screen's answers, restore from Options and the trial's gates (jobs 4, 10, 11). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private final BillingStandIn store = new BillingStandIn();

    @After
    public void tearDown()
    {
        Platform.setPurchaseService(null);
    }

    private static String message(Screen s)
    {
        return s.messageBox == null ? null : ((TextBox) s.messageBox).getText();
    }

    // The request runs on a background thread; its answer arrives in a later frame.
    private static void awaitMessage(Start s, Screen screen, String text) throws InterruptedException
    {
        for (int i = 0; i < 400 && !text.equals(message(screen)); i++)
        {
            Thread.sleep(5);
            s.frames(1);
        }
        assertEquals(text, message(screen));
    }

    private static Start openPurchaseScreen()
    {
        Start s = new Start();
        Application.current.showScreen(LevelSelectScreen.instance);
        s.frames(1);
        assertNotNull("the buy button", MenuJobsTest.find(s, 6));
        s.key(15);
        assertTrue(s.scene() instanceof PurchaseScreen);
        return s;
    }

    private static String trialProduct()
    {
        return Sku.get("trial").productId;
    }

    @Test
    public void withoutAStoreTheScreenSaysUnavailable()
    {
        Start s = openPurchaseScreen();
        assertEquals("Service Unavailable", message((Screen) s.scene()));
        assertTrue(Platform.trialMode);
    }

    @Test
    public void anUnpaidAnswerFailsAndTheTrialStays() throws InterruptedException
    {
        Platform.setPurchaseService(store);
        Start s = openPurchaseScreen();
        Screen screen = (Screen) s.scene();
        s.key(7);
        awaitMessage(s, screen, "Purchase Failed");
        assertFalse(LevelSelectScreen.instance.isFinished());
        assertTrue(Platform.trialMode);

        // A new start still begins in trial.
        s.pause();
        new Start();
        assertTrue(Platform.trialMode);
    }

    @Test
    public void aPaidAnswerOwnsTheFullVersionAndTheSaveKeepsIt() throws InterruptedException
    {
        Platform.setPurchaseService(store);
        Start s = openPurchaseScreen();
        Screen screen = (Screen) s.scene();
        store.pay(trialProduct());
        s.key(7);
        awaitMessage(s, screen, "Thank you!");
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
        s.back();
        assertSame(LevelSelectScreen.instance, s.scene());
        assertNull("the buy button goes", MenuJobsTest.find(s, 6));

        s.pause();
        Platform.setPurchaseService(null);
        new Start();
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
    }

    private static SceneNode find(SceneNode n, int type)
    {
        if (n.getType() == type) return n;
        if (n instanceof Group)
        {
            Group g = (Group) n;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                SceneNode r = find(g.getChild(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void restoreFromOptionsGivesBackWhatTheStoreHolds()
    {
        Platform.setPurchaseService(store);
        Start s = new Start();
        Application.current.showScreen(OptionsScreen.instance);
        s.frames(1);

        // RESTORE PURCHASES (13): the store holds nothing yet.
        find(OptionsScreen.instance.root, 13).onKeyPressed(7);
        s.frames(2);
        assertFalse(Application.current.getFlag(16));
        assertTrue(Platform.trialMode);

        store.pay(trialProduct());
        find(OptionsScreen.instance.root, 13).onKeyPressed(7);
        s.frames(2);
        assertTrue(LevelSelectScreen.instance.isFinished());
        assertFalse(Platform.trialMode);
    }

    @Test
    public void inTrialALateLevelGoesToTheUpgradePromptAndBack() throws ReflectiveOperationException
    {
        Start s = new Start();
        LevelSelectScreen select = LevelSelectScreen.instance;
        Application.current.showScreen(select);
        s.frames(1);
        java.lang.reflect.Field f = LevelSelectScreen.class.getDeclaredField("selectedLevel");
        f.setAccessible(true);
        f.setInt(select, 8);
        select.openLevel();
        s.frames(1);
        assertTrue(s.scene() instanceof UpgradePrompt);
        assertSame(select, s.scene().backScene);

        // BUY (the focused first item) opens the purchase screen over the prompt; back returns.
        s.key(7);
        assertTrue(s.scene() instanceof PurchaseScreen);
        s.back();
        assertTrue(s.scene() instanceof UpgradePrompt);
        s.back();
        assertSame(select, s.scene());
    }
}
