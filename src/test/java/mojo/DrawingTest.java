/*
 * Robolectric tests for drawing and memory helpers. Each test loads assets through the real
 * classes and checks the results, reading the translation that ShadowGLES10 records for image
 * draws. setUp gives Platform the test application's context and resets GL state before every
 * test, so each test starts from the same state.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowGLES10;
import net.brinevio.evac.Animation;
import net.brinevio.evac.BuddyAllocator;
import net.brinevio.evac.Resources;

/** Images, text and sprites from the assets and data files. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest
{
    @Before
    public void setUp()
    {
        Platform.context = RuntimeEnvironment.getApplication();
        GlState.initState();
    }

    @Test
    public void imageHasItsFileSizeAndDrawsAtTheAnchor()
    {
        Image image = Resources.getImage(12);
        assertEquals(120, image.getWidth());
        assertEquals(120, image.getHeight());

        // 48 centres the picture on the point, 10 puts its bottom-right corner there.
        image.draw(100, 50, 48);
        // The image is 120 square, so centring it on (100, 50) puts its top-left at (100-60,
        // 50-60) = (40, -10).
        assertEquals(40f, ShadowGLES10.matrix[12], 0);
        assertEquals(-10f, ShadowGLES10.matrix[13], 0);
        image.draw(100, 50, 10);
        // With anchor 10 the top-left is (100-120, 50-120) = (-20, -70).
        assertEquals(-20f, ShadowGLES10.matrix[12], 0);
        assertEquals(-70f, ShadowGLES10.matrix[13], 0);
        image.draw(100, 50, 5);
        // Anchor 5 leaves the point as the top-left corner.
        assertEquals(100f, ShadowGLES10.matrix[12], 0);
        assertEquals(50f, ShadowGLES10.matrix[13], 0);
    }

    @Test
    public void textWrapsAtTheWidthAndMeasuresItsLines()
    {
        Font.loadAll("fonts");
        Font font = Font.get(4);
        String text = "the quick brown fox jumps over the lazy dog and runs far away";
        int width = font.stringWidth("the quick brown");
        String wrapped = font.wrap(width, text);

        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 2);
        // Putting spaces back where the newlines are must restore the text, so wrap breaks only at
        // spaces and drops none of them.
        assertEquals(text, wrapped.replace('\n', ' '));
        int widest = 0;
        for (String line : lines)
        {
            assertTrue(line, font.stringWidth(line) <= width);
            widest = Math.max(widest, font.stringWidth(line));
        }
        // Adding the next word would overflow, which shows the width is tight enough to force
        // breaks.
        assertTrue(font.stringWidth("the quick brown fox") > width);

        TextImage block = font.createText();
        block.setText(wrapped, 16);
        assertEquals(widest, block.getWidth());
        // The block height is the line height for every line but the last, plus the font height
        // for the last line.
        assertEquals((lines.length - 1) * font.getLineHeight() + font.getHeight(), block.getHeight());
    }

    @Test
    public void freedBufferChunksAreHandedOutAgain()
    {
        // Two whole 4096 chunks, both freed: the next one comes from them, not from a third chunk.
        BuddyAllocator blocks = new BuddyAllocator(16, 4096);
        int first = blocks.allocate(4096);
        blocks.free(blocks.allocate(4096));
        blocks.free(first);
        // The low 24 bits of the handle must fall below 8192, the end of the first two 4096
        // chunks.
        assertTrue((blocks.allocate(4096) & 0xffffff) < 8192);
    }

    @Test
    public void animationStepsTheFramesOfTheSpriteData()
    {
        Sprite.loadAll("sprites");
        // Sprite 5: frames 0..3, played once.
        Animation once = new Animation();
        once.setFrames(Sprite.get(5));
        once.start(0);
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++)
        {
            once.advance();
            seen[i] = once.getCurrentFrame();
        }
        // A one-shot animation holds its last frame after it ends, so the fifth and sixth steps
        // still show frame 3.
        assertEquals("[0, 1, 2, 3, 3, 3]", java.util.Arrays.toString(seen));
        assertFalse(once.isPlaying());

        // Sprite 1: frames 0..1, looping.
        Animation loop = new Animation();
        loop.setFrames(Sprite.get(1));
        loop.start(0);
        seen = new int[5];
        for (int i = 0; i < 5; i++)
        {
            loop.advance();
            seen[i] = loop.getCurrentFrame();
        }
        // Looping wraps from frame 1 back to frame 0.
        assertEquals("[0, 1, 0, 1, 0]", java.util.Arrays.toString(seen));
        assertTrue(loop.isPlaying());
        assertEquals(2, Sprite.get(1).getFrameCount(0));
    }
}
