/*
 * Plays levels of the game data through a real Start activity and checks what actors do to the
 * ship, the board and the score. It covers steering, pieces, units, shelters, crates, sliding
 * blocks, traps, plates and bonuses. Each test calls open first, which fills the start, scene and
 * ship fields that every helper shares. hold and touch feed input through the activity and then
 * advance frames. add clones a template and puts the clone into the running scene at a tile
 * centre. Positions are checked as ship tiles or as body coordinates from centre, and private
 * scene state is read by reflection through field.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import mojo.Application;
import mojo.Platform;
import mojo.Prototype;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The actors' rules, played in the levels of the "game" data that hold them. On level 1 (ship at
 * (1,1), pieces at (2,1) and (3,1), the unit "unit") extra units and shelters join the running
 * level as Spawner adds its units: a clone of the level's own actor, placed, then addEntity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActorRulesTest
{
    /**
     * Set by open; every helper below assumes open has already run.
     */
    private Start start;
    private GameScene scene;
    private PlayerShip ship;

    private void open()
    {
        open(0);
    }

    /** Starts level index + 1 of the data as Level Select does; a key begins play. */
    private void open(int index)
    {
        // Built first: the frames, keys and activity used by every helper come from this object.
        start = new Start();
        // The game scene is the shared prototype found by id, so startLevel changes the same
        // object that showScreen then displays.
        scene = (GameScene) Prototype.lookup(9);
        scene.startLevel(index);
        // Back from the level leads to Level Select, as it does when the level is opened from
        // there.
        scene.backScene = LevelSelectScreen.instance;
        Application.current.showScreen(scene);
        // Two frames let the scene settle before the key begins play; the scene's hud is then the
        // live ship.
        start.frames(2);
        start.key(7);
        ship = scene.hud;
    }

    private void hold(int code, int n)
    {
        // Key down, n frames held, key up, then one more frame so the release is handled before
        // the caller asserts.
        start.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        start.frames(n);
        start.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        start.frames(1);
    }

    /** A copy of template t at the centre of tile (x, y), added to the level. */
    private Actor add(Actor t, int x, int y)
    {
        // Cloned, so the level's own template stays untouched and can be added again.
        Actor a = (Actor) t.clone();
        // The body takes fixed-point coordinates, so centre converts the tile first.
        a.getBody().setPosition(centre(x), centre(y));
        scene.addEntity(a);
        return a;
    }

    /** Takes a from the level unless it has already left. */
    private void drop(Actor2 a)
    {
        // A poolHandle of 0 marks an actor already out of the level, for example a destroyed unit,
        // so it is not removed a second time.
        if (a.poolHandle != 0) scene.removeEntity(a);
    }

    private Unit unitAt(int x, int y)
    {
        // The level's own unit is the template, so every added unit carries its data.
        return (Unit) add((Actor) scene.level.findEntityByName("unit"), x, y);
    }

    private void touch(int action, int x, int y)
    {
        long t = SystemClock.uptimeMillis();
        // Game coordinates are scaled to the device: x times the platform width over
        // Application.width, so a point lands on the same spot whatever the screen size.
        MotionEvent e = MotionEvent.obtain(t, t, action, x * (float) Platform.getWidth() / Application.width,
                y * (float) Platform.getHeight() / Application.height, 0);
        start.activity.onTouchEvent(e);
        // MotionEvent.obtain takes an event from a shared pool; recycle returns it once the
        // activity has handled it.
        e.recycle();
    }

    @Test
    public void touchAndStickSteerTheShip()
    {
        open();
        // A touch held right of the on-screen control steers right: one tile.
        touch(MotionEvent.ACTION_DOWN, PlayerShip.aimX + 150, PlayerShip.aimY);
        // Held for 30 frames and then released for 30 more, so the one-tile move finishes before
        // tileX is read.
        start.frames(30);
        touch(MotionEvent.ACTION_UP, PlayerShip.aimX + 150, PlayerShip.aimY);
        start.frames(30);
        assertEquals(2, ship.tileX);
        // The stick pushed right keeps steering right.
        Application.current.analogMoved(65536, 0);
        start.frames(30);
        assertEquals(3, ship.tileX);
    }

    @Test
    public void piecesScoreTheMultiplierAndRaiseIt()
    {
        open();
        // The first tile onto the piece at (2,1) scores the multiplier 10 and raises it to 11; the
        // next tile, to (3,1), adds 11, giving 21 and multiplier 12.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        assertEquals(2, ship.tileX);
        assertEquals(10, scene.levelScore);
        assertEquals(11, ship.multiplier);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 45);
        assertEquals(21, scene.levelScore);
        assertEquals(12, ship.multiplier);
    }

    @Test
    public void aUnitOnTheShipCostsOneLifeEveryTenthHitTick()
    {
        open();
        // The unit sits on the ship's own tile, and a life goes only every tenth hit tick: 5
        // frames leave 3 lives, 15 frames leave 2.
        Unit u = unitAt(1, 1);
        start.frames(5);
        assertEquals(3, ship.lives);
        start.frames(10);
        assertEquals(2, ship.lives);
        // The lost life brings 90 ticks in which hits cost nothing.
        assertTrue(ship.hasAura());
        // Dropped so that no hits remain once the safe ticks end, which the unchanged lives
        // confirm.
        drop(u);
        start.frames(5);
        assertEquals(2, ship.lives);
    }

    @Test
    public void aLostLifeVibratesOnlyWithFlag1()
    {
        open();
        Vibrator v = (Vibrator) start.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is off first, so this lost life must leave the vibrator at 0 ms.
        Application.current.setFlag(1, false);
        Unit u = unitAt(1, 1);
        // Twelve frames cover the ten hit ticks, so exactly one life is lost.
        start.frames(12);
        assertEquals(2, ship.lives);
        assertEquals(0, shadowOf(v).getMilliseconds());
        drop(u);

        // With VIBRATIONS on, the next lost life (after the 90 safe ticks) vibrates 300 ms.
        Application.current.setFlag(1, true);
        // 95 frames outlast the 90 safe ticks from the first loss, so the new unit's hits count
        // again.
        start.frames(95);
        // Placed on the ship's tile as read now, so it is on the ship wherever the ship stands.
        u = unitAt(ship.tileX, ship.tileY);
        start.frames(12);
        assertEquals(1, ship.lives);
        assertEquals(300, shadowOf(v).getMilliseconds());
        drop(u);
    }

    @Test
    public void aShelterHidesTheShipUntilItSteersOff()
    {
        open();
        // The shelter goes one tile below the start tile.
        Pickup shelter = (Pickup) add((Actor) scene.level.findEntityByName("shelter"), 1, 2);
        // Down for 30 frames and 30 more released: the ship ends on the shelter's tile and is
        // latched to it.
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 30);
        start.frames(30);
        assertEquals(2, ship.tileY);
        assertTrue("caught", ship.isLatched());

        // Hidden, a unit on the ship costs nothing.
        Unit u = unitAt(1, 2);
        start.frames(30);
        assertEquals(3, ship.lives);
        drop(u);

        // Ten frames steering up are enough to break the latch.
        hold(KeyEvent.KEYCODE_DPAD_UP, 10);
        assertFalse(ship.isLatched());
        drop(shelter);
    }

    private static int centre(int tile)
    {
        // Tiles are 42 wide and 21 is half a tile; the shift gives fixed point, so tile 3 becomes
        // (3*42+21) << 16 = 147 << 16.
        return (tile * 42 + 21) << 16;
    }

    @Test
    public void theShipPushesACrateOntoAUnitAndStopsShortOfAMarkedCell()
    {
        // level 3: the crate at (2,1), the unit shut in beyond it, the marked cell (6,1)
        open(2);
        Actor crate = (Actor) scene.level.findEntityByName("crate");
        Unit unit = (Unit) scene.level.findEntityByName("unit");
        // Held long enough for every move the ship can make: the crate stops at x 5 because (6,1)
        // is marked, so the ship ends at 4, behind it.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 400);
        assertEquals(centre(5), crate.getBody().getPosX());
        assertEquals(4, ship.tileX);
        // A poolHandle of 0 shows the unit has left the level under the crate.
        assertEquals("crushed", 0, unit.poolHandle);
    }

    @Test
    public void aBumpedBlockSlidesToTheWallTakingPiecesAndStunningAUnit()
    {
        // level 4: the block at (2,1), pieces at (3,1) and (5,1), the unit at (4,1)
        open(3);
        Actor block = (Actor) scene.level.findEntityByName("block");
        Unit unit = (Unit) scene.level.findEntityByName("unit");
        // A two-frame press is a bump: the ship stays at (1,1) while the block slides alone to
        // (6,1). On its way it takes both pieces (10 + 11 = 21), which opens the exit, and stuns
        // the unit.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        start.frames(150);
        assertEquals(centre(6), block.getBody().getPosX());
        assertEquals(1, ship.tileX);
        assertEquals(21, scene.levelScore);
        assertTrue("the exit is open", scene.level.findEntityByName("exit").poolHandle != 0);
        assertTrue(unit.isRetreating());
    }

    @Test
    public void aBlockWithItsWayBlockedSlidesToTheNearestOpenSide() throws ReflectiveOperationException
    {
        // level 2: from (3,4) the ship bumps down into a block at (3,5), above the wall; the row
        // runs left to (2,5) (the shelter at (1,5) stops it) and right to (5,5)
        open(1);
        // These two moves bring the ship to (3,3); that position is checked before the block is
        // added.
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 100);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 150);
        assertEquals(3, ship.tileX);
        assertEquals(3, ship.tileY);
        // the slide block of level 4's data
        Actor block = add(((EntityList) field(scene.levels[3], "levelInfo")).children[3], 3, 5);
        // The block, child 3 of level 4's private levelInfo list, is placed at (3,5). Bumped down,
        // it cannot go into the wall. The open run is one cell to the left and two to the right,
        // so it slides left and stops at (2,5).
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 60);
        start.frames(150);
        assertEquals(centre(2), block.getBody().getPosX());
        assertEquals(centre(5), block.getBody().getPosY());
    }

    @Test
    public void aCrateTurnedMidMoveFreesTheCellItFirstAimedAt()
    {
        // level 3: the crate at (2,1)
        open(2);
        Walker crate = (Walker) scene.level.findEntityByName("crate");
        // A second moveTo after 5 frames turns the crate mid-move. Once it settles at y 3, cell
        // (3,1) must have no occupant and no flag 2.
        crate.moveTo(3, 1);
        start.frames(5);
        crate.moveTo(2, 3);
        start.frames(200);
        assertEquals(centre(3), crate.getBody().getPosY());
        assertNull(scene.level.getOccupant(3, 1));
        assertFalse(scene.level.hasFlag(3, 1, 2));
    }

    @Test
    public void aShipThatStaysOnATrapIsDestroyed()
    {
        // level 5: a trap at (2,1), next to the start
        open(4);
        // On the trap at (2,1), 100 more frames cost one life, and staying on keeps costing lives
        // until the level ends lost within 1000 frames.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        assertEquals(2, ship.tileX);
        start.frames(100);
        assertEquals(2, ship.lives);
        for (int i = 0; i < 1000 && !(start.scene() instanceof LevelEndScreen); i++) start.frames(1);
        assertFalse(((LevelEndScreen) start.scene()).won);
    }

    @Test
    public void aPlateOpensItsBarrierAndTheOpeningExitTheOtherAndAPrompt() throws ReflectiveOperationException
    {
        // level 6: the plate (2,1) opens the barrier (3,1) before the piece (4,1); the exit (4,3)
        // opens the barrier (3,3) in front of it and brings up a prompt (at once, with keys)
        OtherScreensTest.feature(PackageManager.FEATURE_GAMEPAD);
        open(5);
        // Flag 4 is set on both barrier cells before play starts.
        assertTrue(scene.level.hasFlag(3, 1, 4));
        assertTrue(scene.level.hasFlag(3, 3, 4));
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 150);
        assertEquals(4, ship.tileX);
        assertFalse(scene.level.hasFlag(3, 1, 4));
        assertFalse(scene.level.hasFlag(3, 3, 4));
        // A nonzero state means the prompt is up. Key 7 closes it, and 60 frames let play resume
        // before the ship walks round to the exit.
        assertTrue(0 != (Integer) field(scene, "state"));
        start.key(7);
        start.frames(60);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 150);
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 100);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 150);
        for (int i = 0; i < 200 && !(start.scene() instanceof LevelEndScreen); i++) start.frames(1);
        assertTrue(((LevelEndScreen) start.scene()).won);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would not be found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aPlateStartsTheSpawnerAndTheAuraRaisesTheAlarmOnItsThirdKill() throws ReflectiveOperationException
    {
        // level 7: the aura (2,1), the plate (3,1), the spawner (6,1) sending 3 units
        open(6);
        // Moving right over the aura leaves the ship holding at least one aura charge.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 45);
        assertTrue(ship.auraCount() > 0);
        // three units come for the ship, the aura destroys each, and the third raises the alarm
        start.frames(250);
        // After 250 frames the spawner's three units have come and been destroyed without costing
        // a life, and the banner shows the first line of the string table with id 120.
        assertEquals(3, ship.lives);
        // The text is reached through two private levels: the scene's bannerText, then its image,
        // then that image's text.
        Object banner = field(field(scene, "bannerText"), "image");
        assertEquals(((Strings) Prototype.lookup(120)).lines[0], field(banner, "text"));
    }

    @Test
    public void aGhostPassesAClosedBarrier()
    {
        // level 8: the ghost bonus (2,1), the barrier (4,1) closed for good, a piece (5,1)
        open(7);
        // The ship passes the barrier at (4,1) and takes the piece at (5,1) for 10 points, while
        // flag 4 stays set: it went through without opening the barrier.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 200);
        assertTrue(ship.isGhosting());
        assertEquals(5, ship.tileX);
        assertEquals(10, scene.levelScore);
        assertTrue(scene.level.hasFlag(4, 1, 4));
        // and it runs out
        start.frames(150);
        // After 150 more frames the ghost count is back to 0.
        assertEquals(0, ship.ghostCount());
    }

    @Test
    public void aShockChargeStunsTheUnitInLine()
    {
        // level 9: a shock bonus of 2 on the start tile, the unit two tiles along row 1
        open(8);
        // Three frames are enough: the charge on the start tile fires at once and one of its two
        // remains.
        start.frames(3);
        assertTrue(((Unit) scene.level.findEntityByName("unit")).isRetreating());
        assertEquals(1, ship.shockCount());
    }
}
