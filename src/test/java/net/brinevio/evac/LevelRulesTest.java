/*
 * Checks the board parts without playing a level. SpatialGrid pairs actors by their boxes and hit
 * masks. LevelBoard answers scans, clear-path checks, cell flags and shortest paths on level 1's
 * board. Probe is a minimal Actor2 with a fixed box that records what collidePairs reports to it.
 * level1 builds the board by creating a Start and starting level index 0.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.Prototype;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Collisions, path finding and the board's scans, on level 1 of the "game" data. */
@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest
{
    /** Records the actor a collision reported. */
    static final class Probe extends Actor2
    {
        /**
         * The other actor of the last message 5, or null if none came.
         */
        Object hit;

        Probe(int handle, int x, int y, int groups, int mask)
        {
            // Each probe needs its own nonzero handle to be treated as being in play.
            poolHandle = handle;
            visible = true;
            // A box of 19 on each side of (x, y), 38 wide and 38 high.
            left = x - 19;
            top = y - 19;
            right = x + 19;
            bottom = y + 19;
            setHitBox(groups, mask);
        }

        @Override
        public void onMessage(int msg, Object other)
        {
            if (msg == 5) hit = other;
        }
    }

    @Test
    public void collisionsFollowBoxesAndMasks()
    {
        SpatialGrid grid = new SpatialGrid();
        // A ship-like actor (group 1, looks for 2) and a unit-like one (group 2, looks for 4).
        Probe ship = new Probe(1, 100, 100, 1, 2);
        Probe unit = new Probe(2, 120, 100, 2, 4);
        Probe far = new Probe(3, 300, 100, 2, 4);
        Probe walker = new Probe(4, 110, 110, 4, 0);
        grid.insert(ship);
        grid.insert(unit);
        grid.insert(far);
        grid.insert(walker);
        grid.collidePairs();
        assertSame(unit, ship.hit);
        assertSame(walker, unit.hit);
        assertNull(far.hit);
        assertNull(walker.hit);

        // Removed actors are no longer paired.
        ship.hit = null;
        grid.remove(unit);
        grid.remove(walker);
        grid.collidePairs();
        assertNull(ship.hit);

        // A second remove of an actor already out leaves the others in place.
        grid.remove(unit);
        // unit was removed twice; the grid still works, and other, inserted afterwards, pairs with
        // ship.
        Probe other = new Probe(5, 110, 100, 2, 4);
        grid.insert(other);
        grid.collidePairs();
        assertSame(other, ship.hit);
    }

    private LevelBoard level1()
    {
        new Start();
        GameScene scene = (GameScene) Prototype.lookup(9);
        scene.startLevel(0);
        return scene.level;
    }

    @Test
    public void boardScansStopAtFlaggedCells()
    {
        LevelBoard b = level1();
        // Row 1 is open from x 1 to 4, with a wall at 5.
        assertEquals(b.indexOf(4, 1), b.scanToFlagged(1, 1, 1, 0));
        assertEquals(-1, b.scanToFlagged(1, 1, 0, -1));
        // Row 3 is open from 1 to 9, row 1 meets the wall at 5, and (1,1) to (2,2) is refused.
        assertTrue(b.hasClearPath(1, 3, 9, 3));
        assertFalse(b.hasClearPath(1, 1, 6, 1));
        assertFalse(b.hasClearPath(1, 1, 2, 2));
        // Down column 1, the scan stops at (1,3), the last cell before the wall.
        assertEquals(b.indexOf(1, 3), b.scanDiagonal(1, 1, 0, 1));
        // Along row 3 the scan stops where a side corridor opens: (4,3) under (4,2).
        assertEquals(b.indexOf(4, 3), b.scanDiagonal(1, 3, 1, 0));
        // The shelter at (9,1) marks its cell; a cell is marked with the flag given.
        assertTrue(b.hasFlag(9, 1, 8));
        // markCell sets only the flag it is given: 4 is then set and 8 is not.
        b.markCell(4, 2, 4);
        assertTrue(b.hasFlag(4, 2, 4));
        assertFalse(b.hasFlag(4, 2, 8));
    }

    @Test
    public void pathFinderTakesAShortestOpenPath()
    {
        LevelBoard b = level1();
        Path p = new Path(4);
        // The path runs from (1,1) to (8,3) in 10 cells, both ends included, well inside the
        // 100-step limit.
        assertTrue(LevelBoard.canMoveBetween(p, b.indexOf(1, 1), b.indexOf(8, 3), 100));
        assertEquals(10, p.getLength());
        assertEquals(b.indexOf(1, 1), p.get(0));
        assertEquals(b.indexOf(8, 3), p.get(9));
        for (int i = 1; i < p.getLength(); i++)
        {
            int a = p.get(i - 1);
            int c = p.get(i);
            // Cell indices split into x = index % width and y = index / width; neighbours differ
            // by exactly 1 in x plus y, one step on one axis.
            assertEquals(1, Math.abs(a % b.width - c % b.width) + Math.abs(a / b.width - c / b.width));
            // No cell on the path has flag 1 set.
            assertFalse(b.hasFlag(c % b.width, c / b.width, 1));
        }
        // Walls cannot be reached, and the step limit holds.
        assertFalse(LevelBoard.canMoveBetween(p, b.indexOf(1, 1), b.indexOf(5, 1), 100));
        // A limit of 4 is below the 9 steps the shortest path needs, so the search fails.
        assertFalse(LevelBoard.canMoveBetween(p, b.indexOf(1, 1), b.indexOf(8, 3), 4));
        // The arguments are tile centres in fixed point: 63 = 1*42+21, 147 = 3*42+21 and 357 =
        // 8*42+21. The first check runs along row 3 from x 1 to 8, and the second runs along row 1
        // across the wall at 5.
        assertTrue(LevelBoard.isPathClear(63 << 16, 147 << 16, 357 << 16, 147 << 16));
        assertFalse(LevelBoard.isPathClear(63 << 16, 63 << 16, 357 << 16, 63 << 16));
    }
}
