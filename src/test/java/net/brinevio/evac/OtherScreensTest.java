/*
 * Drives the game through Robolectric, using the Start harness and the MenuTest helpers, to check
 * the intro, the level select's paging and locks, the level end's timed rows, stories, the hall of
 * fame and the session and timer screens. The static helpers build on each other: levelSelect
 * seeds the unlock mask and opens Level Select, toGame presses PLAY through any intro, and finish
 * ends the running level and lets the end rows play. selected reads the level select's private
 * cursor, so each key or tap can be checked by index. The tests set system features with feature
 * before making a Start.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.pm.PackageManager;

import mojo.Application;
import mojo.Prototype;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens besides the menus and the game, and the rules of the level select (paging, gates)
 * and of the level end (rows in turn).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest
{
    /**
     * Marks a system feature as present on the shadow package manager, so later lookups of that
     * name answer true.
     */
    static void feature(String name)
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
    }

    static ArrayList<String> texts(Start s)
    {
        // Gathers every node under the current screen's root through MenuTest.collect, then keeps
        // the text of each TextBox; the tests only check membership.
        ArrayList<SceneNode> all = new ArrayList<SceneNode>();
        MenuTest.collect(((Screen) s.scene()).root, all);
        ArrayList<String> out = new ArrayList<String>();
        for (SceneNode n : all) if (n instanceof TextBox) out.add(((TextBox) n).getText());
        return out;
    }

    /** The level select over the shipped levels, with mask completed. */
    static Start levelSelect(long mask)
    {
        // Three frames let the main menu settle. The mask goes onto the GameScene registered as
        // prototype 9 before any screen reads it. With a nonzero mask, menu command 1 opens Level
        // Select; with mask 0 it would start level 1 at once, so the screen is shown directly
        // instead.
        Start s = new Start().frames(3);
        ((GameScene) Prototype.lookup(9)).unlockMask = mask;
        // with nothing done START plays level 1 at once
        if (mask != 0) MenuTest.tap(s, 1);
        else Application.current.showScreen(LevelSelectScreen.instance);
        s.frames(1);
        assertSame(LevelSelectScreen.instance, s.scene());
        return s;
    }

    /** PLAY (key 7), through the intro if one comes. */
    static Start toGame(Start s)
    {
        // Key 7 is PLAY. Each FadeSequence in the way gets 15 frames to come up and another key 7
        // to move on, until the running GameScene is on top.
        s.key(7);
        while (s.scene() instanceof FadeSequence) s.frames(15).key(7);
        assertSame(GameScene.current, s.scene());
        return s;
    }

    static int selected()
    {
        try
        {
            // The cursor is private, so it is read by reflection; a missing field fails the test
            // through the wrapped RuntimeException.
            java.lang.reflect.Field f = LevelSelectScreen.class.getDeclaredField("selectedLevel");
            f.setAccessible(true);
            return f.getInt(LevelSelectScreen.instance);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    // the PLAY area: centred, 24 above the bottom (LevelSelectScreen.layoutHud)
    static Start play(Start s)
    {
        // Aims at the centre of the PLAY image: half the width across, and the bottom less the 24
        // margin less half of image 0's height.
        return s.tap(Application.width / 2, Application.height - 24 - Resources.getImage(0).getHeight() / 2);
    }

    /** Wins (or loses) the current level from a running game and lets the rows appear. */
    static void finish(Start s, boolean won, int frames)
    {
        // Both complete and fail put the LevelEndScreen on top at once, as the next assert
        // requires; the given frames then let its rows appear.
        if (won) GameScene.current.complete();
        else GameScene.current.fail();
        assertTrue(s.scene() instanceof LevelEndScreen);
        s.frames(frames);
    }

    @Test
    public void startWithNothingDonePlaysTheIntroThenLevelOne()
    {
        feature(PackageManager.FEATURE_TOUCHSCREEN);
        Start s = new Start().frames(3);
        MenuTest.tap(s, 1);
        assertSame(Prototype.lookup(13), s.scene());
        // Two taps, with 15 frames after each, leave the intro on top; only key 7 then moves on,
        // to level index 0.
        s.tap(10, 10).frames(15).tap(10, 10).frames(15);
        assertSame(Prototype.lookup(13), s.scene());
        s.key(7);
        assertSame(GameScene.current, s.scene());
        assertEquals(0, GameScene.current.levelIndex);
    }

    @Test
    public void tvPicksItsOwnIntro()
    {
        // With leanback and gamepad both present, key 7 on the main menu reaches prototype 11
        // rather than the prototype 13 that the touchscreen test reaches.
        feature(PackageManager.FEATURE_LEANBACK);
        feature(PackageManager.FEATURE_GAMEPAD);
        Start s = new Start().frames(3);
        s.key(7);
        assertSame(Prototype.lookup(11), s.scene());
    }

    @Test
    public void levelSelectSelectsAndPlays()
    {
        Start s = levelSelect(1);
        // With only level 1 done (mask 1), the cursor starts on index 1, the next level.
        assertEquals(1, selected());
        // the tile of level 1 (command 3, level 0 above the low byte)
        MenuTest.tap(s, 3);
        assertEquals(0, selected());
        s.key(6);
        assertEquals(1, selected());
        play(s);
        assertSame(GameScene.current, s.scene());
        assertEquals(1, GameScene.current.levelIndex);
        assertSame(LevelSelectScreen.instance, GameScene.current.backScene);
    }

    @Test
    public void levelSelectPagesThroughTheShippedLevels()
    {
        // nine levels: the first page holds levels 1-8, the second level 9
        Start s = levelSelect(0x7f);
        // Mask 0x7f has the first seven levels done, so the cursor starts on index 7, the last
        // tile of the first page.
        assertEquals(7, selected());
        // down from the last row of the first page: the second page, which stops at its one level
        s.key(4);
        assertEquals(8, selected());
        s.key(3);
        // Key 3 goes up a row of four: 8 - 4 = 4, back on the first page.
        assertEquals(4, selected());
        // the page arrows move by 8: right to the second page, left back to the first
        int y = Application.height - 24 - Resources.getImage(0).getHeight() / 2;
        // The arrows sit beside the PLAY button: half of PLAY's text width plus 72, plus 10 more,
        // out from the centre.
        int arrow = (MenuStyle.itemFont.stringWidth("PLAY") + 72) / 2 + 10;
        s.tap(Application.width / 2 + arrow, y);
        assertEquals(8, selected());
        s.tap(Application.width / 2 - arrow, y);
        assertEquals(0, selected());
    }

    @Test
    public void backLeavesLevelSelect()
    {
        Start s = levelSelect(1);
        s.back();
        assertTrue(s.scene() instanceof MainMenuScreen);
    }

    @Test
    public void lockedLevelDoesNotPlay()
    {
        Start s = levelSelect(1);
        // Key 6 steps from index 1 to index 2, which is past the mask, so key 7 leaves Level
        // Select on top.
        s.key(6);
        assertEquals(2, selected());
        s.key(7);
        assertSame(LevelSelectScreen.instance, s.scene());
    }

    @Test
    public void winShowsTheRowsInTurnThenLevelSelect()
    {
        Start s = toGame(levelSelect(0));
        // Scoring 500 before winning makes this a new best for level 0, which adds the fourth row.
        GameScene.current.addScore(500);
        // a new best: four rows, the last at 40 + 4 * 20 frames
        finish(s, true, 110);
        // After 110 frames the fourth row is still due at 120, so this key is ignored; ten more
        // frames reach 120 and the next key 7 goes on.
        s.key(7);
        assertTrue("input waits for the last row", s.scene() instanceof LevelEndScreen);
        s.frames(10).key(7);
        assertSame(LevelSelectScreen.instance, s.scene());
        // The win sets bit 0 of the unlock mask, stores 500 as level 0's best and moves the cursor
        // to index 1.
        assertEquals(1L, GameScene.current.unlockMask & 1L);
        assertEquals(500, GameScene.current.levelBest[0]);
        assertEquals(1, selected());
        // the HALL OF FAME has the total, after a new start too
        s.pause();
        s = new Start().frames(3);
        MenuTest.tap(s, 2);
        assertSame(ScoresScreen.instance, s.scene());
        assertTrue(texts(s).contains("HALL OF FAME"));
        assertTrue(texts(s).contains(String.valueOf(GameScene.current.totalBest)));
    }

    @Test
    public void caughtWithoutNewBestHasThreeRows()
    {
        Start s = toGame(levelSelect(0));
        // A loss with no new best has three rows, the last at 40 + 3 * 20 = 100 frames, so after
        // 101 frames a tap leaves; the mask stays 0.
        finish(s, false, 101);
        s.tap(10, 10);
        assertSame(LevelSelectScreen.instance, s.scene());
        assertEquals(0L, GameScene.current.unlockMask);
    }

    /** Level 2 has a story: won, a key leads to it; a tap in the middle (or key 7) reads on. */
    static void readStory(boolean byKey)
    {
        Start s = toGame(levelSelect(1));
        StoryScreen story = GameScene.current.level.story;
        // 130 frames is past the last row even with a new best (120), so the key 7 that follows
        // opens the story.
        finish(s, true, 130);
        s.key(7);
        assertSame(story, s.scene());
        // Each of the four lines gets 30 frames before the key or the centre tap, then 35 for the
        // change; after the fourth, the story hands over to Level Select.
        for (int line = 0; line < 4; line++)
        {
            assertSame(story, s.scene());
            s.frames(30);
            if (byKey) s.key(7);
            else s.tap(Application.width / 2, Application.height / 2);
            s.frames(35);
        }
        assertSame(LevelSelectScreen.instance, s.scene());
    }

    @Test
    public void storyFollowsAWinAndTapsThroughItsLines()
    {
        readStory(false);
    }

    @Test
    public void onAKeysOnlyDeviceKeySevenReadsTheStory()
    {
        feature(PackageManager.FEATURE_LEANBACK);
        readStory(true);
    }

    @Test
    public void storySkipLeaves()
    {
        Start s = levelSelect(0);
        StoryScreen story = GameScene.current.levels[1].story;
        // The story is shown on its own here, so its nextScreen is set by hand to Level Select,
        // where the skip must lead.
        story.nextScreen = LevelSelectScreen.instance;
        Application.current.showScreen(story);
        s.frames(30).tap(Application.width - 10, Application.height - 10);
        assertSame(LevelSelectScreen.instance, s.scene());
    }

    @Test
    public void sessionItemAndTimerBadge()
    {
        feature("com.google.android.feature.GOOGLE_EXPERIENCE");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).firstInstallTime = System.currentTimeMillis() - 2 * 86400000L;
        Start s = new Start().frames(3);
        assertNotNull(MenuTest.find(s, 6));
        s.key(11);
        assertSame(Timer.instance, s.scene());
        assertTrue(texts(s).contains(((Strings) Prototype.lookup(81)).lines[0]));
        s.back();
        MenuTest.tap(s, 5);
        assertSame(Session.instance, s.scene());
        assertTrue(texts(s).contains("NOT SIGNED IN"));
    }

    @Test
    public void noTimerBadgeBeforeItIsDue()
    {
        feature("com.google.android.feature.GOOGLE_EXPERIENCE");
        Start s = new Start().frames(3);
        // Without backdating the install is recent, so there is no item 6 and key 11 does not open
        // Timer.
        assertTrue(MenuTest.find(s, 6) == null);
        s.key(11);
        assertFalse(s.scene() instanceof Timer);
    }
}
