/*
 * Builds a small Screen, Column, on a 400 x 300 logical screen and checks the framework against
 * it: layout positions, hit testing of taps (including a full-screen layer whose only content is a
 * badge), RectList's hit areas, and key focus. setUp makes a Start first so the game's style is
 * set up, then shrinks Application's size before activating the screen. Every expected coordinate
 * below comes from that 400 x 300 size.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import mojo.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen framework's rules: layout places widgets, taps reach the widget under them, keys move the focus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Gives each button content of a fixed size, 40 x 20 here, narrower than its button, so the
     * taps can aim both inside it and beside it.
     */
    static SceneNode box(int w, int h)
    {
        SceneNode n = new SceneNode();
        Point p = new Point();
        p.setWidth(w, 0);
        p.setHeight(h, 0);
        n.setLayout(p);
        return n;
    }

    /** A column of three 20-high buttons, 10 apart, centred on the screen; it records the commands. */
    static final class Column extends Screen
    {
        final ArrayList<Integer> commands = new ArrayList<Integer>();
        Group column;
        Layer[] buttons = new Layer[3];

        @Override
        protected void onBuild(Group content)
        {
            column = new Group();
            // The Vector2 lines the children up with a gap of 10; the Point then fixes the column
            // at 100 x 80, which is exactly 3 * 20 + 2 * 10.
            column.setLayout(new Vector2(10, 2));
            Point p = Point.create(0, 0);
            p.setWidth(100, 0);
            p.setHeight(80, 0);
            column.setLayout(p);
            for (int i = 0; i < 3; i++)
            {
                Layer b = new Layer();
                // A button's type is the command it sends: 1, 2, 3 from top to bottom.
                b.setType(i + 1);
                b.setListener(this);
                b.add(box(40, 20));
                column.add(b);
                buttons[i] = b;
            }
            content.add(column);
            // a layer over the whole screen whose only content is a small badge at the right
            Layer board = addLayer(null, null, -1, 2, 3);
            board.setType(9);
            board.setListener(this);
            Point bp = Point.create(2, 3);
            bp.setWidth(30, 0);
            bp.setHeight(30, 0);
            board.getChild(0).setLayout(bp);
            content.add(board);
        }

        @Override
        protected void onCommand(int cmd)
        {
            commands.add(cmd);
        }
    }

    Column screen;

    @Before
    public void setUp()
    {
        // the game started, so its style themes the screen; then a small logical screen
        new Start();
        Application.width = 400;
        Application.height = 300;
        screen = new Column();
        screen.activate();
    }

    @Test
    public void layoutPlacesWidgets()
    {
        Group c = screen.column;
        // Centred: (400 - 100) / 2 = 150 and (300 - 80) / 2 = 110; each button then starts 20 + 10
        // = 30 below the last.
        assertEquals(150, c.left);
        assertEquals(110, c.top);
        assertEquals(100, c.getWidth());
        int[] tops = {110, 140, 170};
        for (int i = 0; i < 3; i++)
        {
            Layer b = screen.buttons[i];
            assertEquals(tops[i], b.top);
            assertEquals(20, b.height);
            // across a vertical line the children take its width
            assertEquals(150, b.left);
            assertEquals(100, b.getWidth());
        }
        // The board is the content group's second child; its badge lands at 400 - 30 = 370, top 0.
        SceneNode badge = ((Group) screen.root.getChild(0)).getChild(1);
        SceneNode icon = ((Group) badge).getChild(0);
        assertEquals(370, icon.left);
        assertEquals(0, icon.top);
    }

    @Test
    public void tapReachesWidgetUnderIt()
    {
        // the second button's content is centred in it: x 180..219, y 140..159
        screen.pointerPressed(200, 150);
        screen.pointerReleased(200, 150);
        assertEquals("[2]", screen.commands.toString());
        // the full-screen board lets taps through where it has no content
        screen.pointerPressed(200, 115);
        screen.pointerReleased(200, 115);
        assertEquals("[2, 1]", screen.commands.toString());
        // its badge is hit
        screen.pointerPressed(390, 10);
        screen.pointerReleased(390, 10);
        assertEquals("[2, 1, 9]", screen.commands.toString());
        // nothing under the point, or a release away from the pressed widget: no command
        screen.pointerPressed(10, 290);
        screen.pointerReleased(10, 290);
        screen.pointerPressed(200, 180);
        screen.pointerReleased(10, 10);
        assertEquals("[2, 1, 9]", screen.commands.toString());
    }

    @Test
    public void hitAreasKeepTheKeyAndBoxTheyAreGiven()
    {
        RectList areas = new RectList(8);
        areas.insertFirst(7, 10, 20, 30, 40);
        // A 30 x 40 box at (10, 20) covers x 10..39 and y 20..59, so (39, 59) is its last point
        // inside.
        assertEquals(7, areas.findAt(39, 59));
        assertEquals(-1, areas.findAt(5, 20));
        areas.updateById(7, 100, 100, 30, 40);
        assertEquals(7, areas.findAt(100, 100));
        // putById replaces the box of an id already present; a new id, 8, adds a box, whose 10 x
        // 10 size ends before x 410.
        areas.putById(7, 0, 0, 300, 10);
        assertEquals(7, areas.findAt(250, 5));
        assertEquals(-1, areas.findAt(5, 50));
        areas.putById(8, 400, 400, 10, 10);
        assertEquals(8, areas.findAt(405, 405));
        assertEquals(-1, areas.findAt(415, 405));
    }

    @Test
    public void keysMoveFocusAndSevenActs()
    {
        assertNull(screen.getFocus());
        // Nothing has focus before the first key. Key 4 then focuses the first button, 4 and 6
        // each step forward, 3 and 5 each step back, and 7 acts on the focused button.
        screen.keyPressed(4);
        assertSame(screen.buttons[0], screen.getFocus());
        screen.keyPressed(4);
        screen.keyPressed(6);
        assertSame(screen.buttons[2], screen.getFocus());
        screen.keyPressed(3);
        assertSame(screen.buttons[1], screen.getFocus());
        screen.keyPressed(5);
        assertSame(screen.buttons[0], screen.getFocus());
        screen.keyPressed(7);
        assertEquals("[1]", screen.commands.toString());
        // Key input switches screens into remoteMode.
        assertEquals(true, Screen.remoteMode);
    }
}
