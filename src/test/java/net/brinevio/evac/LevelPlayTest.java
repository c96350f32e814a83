/*
 * Plays level 1, and the prompt of level 2, end to end through a Start activity: winning, losing,
 * pausing, and what the scene keeps afterwards. open shows the game scene the way Level Select
 * does and begins play with key 7. hold turns game keys into D-pad events held for a number of
 * frames. awaitEnd steps frames until the level-end screen is on top. Each test creates its own
 * Start before calling open, because the helpers read its activity and frames.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import mojo.Application;
import mojo.Prototype;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Level 1 of the "game" data, played by keys: pieces at (2,1) and (3,1), the exit at (4,1), a
 * unit waiting at (8,3). The ship starts at (1,1) and crosses a tile in about 43 frames.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest
{
    private Start start;
    private GameScene scene;

    /** Opens level index as LevelSelectScreen does, then a key starts play. */
    private void open(int index)
    {
        scene = (GameScene) Prototype.lookup(9);
        scene.startLevel(index);
        scene.backScene = LevelSelectScreen.instance;
        Application.current.showScreen(scene);
        start.frames(2);
        start.key(7);
    }

    /** Holds a game key (3 up, 4 down, 5 left, 6 right) for n frames. */
    private void hold(int gameKey, int n)
    {
        // Any key other than 3, 4 or 5 maps to right.
        int code = gameKey == 3 ? KeyEvent.KEYCODE_DPAD_UP : gameKey == 4 ? KeyEvent.KEYCODE_DPAD_DOWN
                : gameKey == 5 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        start.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        start.frames(n);
        start.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        start.frames(1);
    }

    /** Runs frames until the level-end screen is on top, at most n. */
    private LevelEndScreen awaitEnd(int n)
    {
        // Stops as soon as the end screen is up, so n is only a cap; if it never came, the assert
        // fails and names the scene shown.
        for (int i = 0; i < n && !(start.scene() instanceof LevelEndScreen); i++)
        {
            start.frames(1);
        }
        assertTrue("level did not end: " + start.scene(), start.scene() instanceof LevelEndScreen);
        return (LevelEndScreen) start.scene();
    }

    private void winLevel1()
    {
        open(0);
        Actor2 exit = scene.level.findEntityByName("exit");
        // Into (2,1): the first piece. Then into (3,1): the last piece, and the held-back exit
        // joins the level.
        hold(6, 30);
        // A poolHandle of 0 means the exit is not yet in the level.
        assertEquals("exit held back while a piece remains", 0, exit.poolHandle);
        // The second tile takes the last piece at (3,1), after which the exit has a handle.
        hold(6, 45);
        assertTrue("EXIT OPEN: the exit is in play", exit.poolHandle != 0);
        // Sixty more frames reach the exit at (4,1) and end the level.
        hold(6, 60);
    }

    @Test
    public void levelWonUnlocksNextAndKeepsBest()
    {
        start = new Start();
        winLevel1();
        LevelEndScreen end = awaitEnd(200);
        assertTrue(end.won);
        // Level 1 completed, level 2 is the next one.
        assertEquals(1L, scene.unlockMask & 3);
        assertEquals(1, end.nextLevel);
        int best = scene.levelBest[0];
        // Two pieces (10 + 11) and the exit at the raised multiplier.
        assertTrue("score " + best, best > 1000);
        // This run's score is the first best, and with no other best yet the total equals it too.
        assertEquals(best, scene.levelScore);
        assertEquals(best, scene.totalBest);

        // The rows appear in turn, then a key leaves for Level Select.
        start.frames(200);
        // The key after the rows leads to Level Select, which the next assert checks.
        start.key(7);
        assertTrue(start.scene() instanceof LevelSelectScreen);

        // Replayed and lost without a piece: the best score stays.
        open(0);
        // The losing route of levelLostWhenCaughtByUnit: down, then right into the unit's reach,
        // taking no piece.
        hold(4, 90);
        hold(6, 200);
        end = awaitEnd(3000);
        assertFalse(end.won);
        assertEquals(best, scene.levelBest[0]);
        assertEquals(best, scene.totalBest);
        assertEquals(1L, scene.unlockMask & 3);

        // Saved on pause, restored by the next start.
        start.pause();
        start = new Start();
        scene = (GameScene) Prototype.lookup(9);
        assertEquals(best, scene.levelBest[0]);
        assertEquals(best, scene.totalBest);
        assertEquals(1L, scene.unlockMask & 3);
    }

    @Test
    public void backOrTopLeftCornerPausesPlay()
    {
        start = new Start();
        open(0);
        hold(6, 10);
        start.back();
        assertTrue(start.scene() instanceof PauseMenu);
        // frameCounter is static and advances only while play runs; the same value 30 frames later
        // shows the pause menu froze play.
        int frame = GameScene.frameCounter;
        start.frames(30);
        assertEquals("play stands still under the pause menu", frame, GameScene.frameCounter);

        // Back leaves the pause menu; a tap begins play again; the top-left corner pauses.
        start.back();
        assertTrue(start.scene() == scene);
        start.frames(2);
        // A tap at the screen centre begins play again, as the key does in open.
        start.tap(Application.width / 2, Application.height / 2);
        assertTrue("the tap begins play", GameScene.frameCounter > frame);
        hold(6, 30);
        assertEquals("the first piece is taken", 10, scene.levelScore);
        // (20, 20) in game coordinates lies in the top-left corner that pauses.
        start.tap(20, 20);
        assertTrue(start.scene() instanceof PauseMenu);
    }

    @Test
    public void levelLostWhenCaughtByUnit()
    {
        start = new Start();
        open(0);
        // Down to the lower corridor, then right into the unit's reach, and wait.
        hold(4, 90);
        hold(6, 200);
        LevelEndScreen end = awaitEnd(3000);
        assertFalse(end.won);
        // A loss leaves no lives, no unlocked level and no best for level 1.
        assertEquals(0, scene.hud.lives);
        assertEquals(0L, scene.unlockMask);
        assertEquals(0, scene.levelBest[0]);
    }

    /** The prompt state of the game scene: 0 while no prompt is up. */
    private int promptState() throws ReflectiveOperationException
    {
        // state is private, so it is read by reflection with getInt.
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(scene);
    }

    @Test
    public void aPromptOpensOnItsTileAndKeySevenClosesIt() throws ReflectiveOperationException
    {
        // with keys to play with (feature 4) a prompt opens at once
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_GAMEPAD, true);
        // The gamepad feature is reported from here on in this test, before Start reads it.
        start = new Start();
        scene = (GameScene) Prototype.lookup(9);
        // Level index 1 has a prompt on its start tile, and no key is sent here, so two frames
        // alone bring it up.
        scene.startLevel(1);
        Application.current.showScreen(scene);
        start.frames(2);
        assertTrue("the prompt on the start tile is up", promptState() != 0);
        // Key 7 closes the prompt, and 60 frames let the scene finish with it.
        start.key(7);
        start.frames(60);
        assertEquals(0, promptState());
    }
}
