package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
 * The actors' rules on level 1 of the "game" data (ship at (1,1), pieces at (2,1) and (3,1), the
 * unit template "unit"): catching, collecting, shelters, bonuses. Extra actors join the running
 * level as Spawner adds its units: a clone of a template, placed, then addEntity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActorRulesTest
{
    private Start start;
    private GameScene scene;
    private PlayerShip ship;

    private void open()
    {
        start = new Start();
        scene = (GameScene) Prototype.lookup(9);
        scene.startLevel(0);
        scene.backScene = LevelSelectScreen.instance;
        Application.current.showScreen(scene);
        start.frames(2);
        start.key(7);
        ship = scene.hud;
    }

    private void hold(int code, int n)
    {
        start.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        start.frames(n);
        start.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        start.frames(1);
    }

    /** A copy of template t at the centre of tile (x, y), added to the level. */
    private Actor add(Actor t, int x, int y)
    {
        Actor a = (Actor) t.clone();
        a.getBody().setPosition((x * 42 + 21) << 16, (y * 42 + 21) << 16);
        scene.addEntity(a);
        return a;
    }

    /** Takes a from the level unless it has already left. */
    private void drop(Actor2 a)
    {
        if (a.lives != 0) scene.removeEntity(a);
    }

    private Unit unitAt(int x, int y)
    {
        return (Unit) add((Actor) scene.level.findEntityByName("unit"), x, y);
    }

    private void touch(int action, int x, int y)
    {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x * (float) Platform.getWidth() / Application.width,
                y * (float) Platform.getHeight() / Application.height, 0);
        start.activity.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void touchAndStickSteerTheShip()
    {
        open();
        // A touch held right of the on-screen control steers right: one tile.
        touch(MotionEvent.ACTION_DOWN, PlayerShip.aimX + 150, PlayerShip.aimY);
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
        Unit u = unitAt(1, 1);
        start.frames(5);
        assertEquals(3, ship.lives);
        start.frames(10);
        assertEquals(2, ship.lives);
        // The lost life brings 90 ticks in which hits cost nothing.
        assertTrue(ship.hasAura());
        drop(u);
        start.frames(5);
        assertEquals(2, ship.lives);
    }

    @Test
    public void aLostLifeVibratesOnlyWithFlag1()
    {
        open();
        Vibrator v = (Vibrator) start.activity.getSystemService(Context.VIBRATOR_SERVICE);
        Application.current.setFlag(1, false);
        Unit u = unitAt(1, 1);
        start.frames(12);
        assertEquals(2, ship.lives);
        assertEquals(0, shadowOf(v).getMilliseconds());
        drop(u);

        // With VIBRATIONS on, the next lost life (after the 90 safe ticks) vibrates 300 ms.
        Application.current.setFlag(1, true);
        start.frames(95);
        u = unitAt(ship.tileX, ship.tileY);
        start.frames(12);
        assertEquals(1, ship.lives);
        assertEquals(300, shadowOf(v).getMilliseconds());
        drop(u);
    }

    @Test
    public void bonusesFillTheCountsAndLeaveTheBoard()
    {
        open();
        Bonus ghost = (Bonus) add((Actor) Prototype.lookup(1602), 1, 1);
        start.frames(2);
        assertEquals(0, ghost.lives);
        // 90 ticks show as 3 (whole 30-tick units, rounded up).
        assertEquals(3, ship.ghostCount());
        assertTrue(ship.isGhosting());

        // A ghost takes no hits.
        Unit u = unitAt(1, 1);
        start.frames(30);
        assertEquals(3, ship.lives);
        drop(u);

        // The aura kills a unit that comes near, for score.
        Bonus aura = (Bonus) add((Actor) Prototype.lookup(1600), 1, 1);
        start.frames(2);
        assertEquals(0, aura.lives);
        assertEquals(3, ship.auraCount());
        int score = scene.levelScore;
        u = unitAt(1, 1);
        start.frames(2);
        assertEquals(0, u.lives);
        assertTrue(scene.levelScore > score);

        // Both run out.
        start.frames(100);
        assertEquals(0, ship.auraCount());
        assertEquals(0, ship.ghostCount());
        assertFalse(ship.isGhosting());
    }

    @Test
    public void shockChargesStunUnitsInLineAndRunOut()
    {
        open();
        add((Actor) Prototype.lookup(1601), 1, 1);
        start.frames(2);
        assertEquals(2, ship.shockCount());

        // A unit two tiles down the open column 1 is zapped: stunned, one charge spent.
        Unit u = unitAt(1, 3);
        start.frames(3);
        assertTrue(u.isRetreating());
        assertEquals(1, ship.shockCount());

        // A second unit in line takes the last charge.
        Unit v = unitAt(3, 1);
        start.frames(3);
        assertTrue(v.isRetreating());
        assertEquals(0, ship.shockCount());
    }

    @Test
    public void aBumpedLeverSlidesToTheWallCollectingPieces()
    {
        open();
        Actor2 exit = scene.level.findEntityByName("exit");
        Actor lever = add((Actor) Prototype.lookup(1603), 2, 1);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        start.frames(80);
        // Row 1 is open up to (4,1); the lever took both pieces on the way, so the exit is open.
        assertEquals((4 * 42 + 21) << 16, lever.getBody().getPosX());
        assertEquals(1, ship.tileX);
        assertEquals(21, scene.levelScore);
        assertTrue(exit.lives != 0);
    }

    @Test
    public void aShelterHidesTheShipUntilItSteersOff()
    {
        open();
        Pickup shelter = (Pickup) add((Actor) scene.level.findEntityByName("shelter"), 1, 2);
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 30);
        start.frames(30);
        assertEquals(2, ship.tileY);
        assertTrue("caught", ship.isLatched());

        // Hidden, a unit on the ship costs nothing.
        Unit u = unitAt(1, 2);
        start.frames(30);
        assertEquals(3, ship.lives);
        drop(u);

        hold(KeyEvent.KEYCODE_DPAD_UP, 10);
        assertFalse(ship.isLatched());
        drop(shelter);
    }
}
