/*
 * Floating text that stays opaque until an end tick, then fades over 8 frames of
 * GameScene.frameCounter, and rises by 1 << 18 (4.0 in 16.16) per update unless paused. init sets
 * the text, color, 16.16 position and lifetime, and reset starts the countdown. Unpaused text is
 * drawn relative to the scene offset, converted to pixels; paused text is drawn at its raw x and y
 * and blinks by flashMask.
 */
package net.brinevio.evac;

import mojo.Colors;
import mojo.Font;
import mojo.Prototype;
import mojo.TextImage;
import mojo.Utf8Codec;

public final class FadingSprite extends Actor2
{
    private TextImage image;
    boolean paused;
    int alpha;
    int flashMask;

    private int lifeTicks;
    private int tick;
    private int tint;

    int x;
    int y;
    private Font font;

    public FadingSprite(final Font font)
    {
        this.font = font;
    }

    public final void init(final Utf8Codec text,
                           final int color,
                           final int x,
                           final int y,
                           final int timer,
                           final int align)
    {
        final int argb = color;

        this.x = x;
        this.y = y;
        this.tint = 0xff000000 | argb;
        this.lifeTicks = timer;

        if (this.image == null)
        {
            this.image = this.font.createText();
        }

        this.image.setTextFrom(text, align);
        this.alpha = 1 << 19;
    }

    public final void onReset()
    {
        // With GameScene.frameCounter at zero or above, this makes isActive false until reset sets an
        // end tick.
        this.tick = -8;

        if (this.image != null)
        {
            this.image.setColor(this.tint);
        }
    }

    @Override
    public final void reset()
    {
        // The fade begins lifeTicks frames from now; e.g. frameCounter 100 with lifeTicks 30 gives
        // tick 130, and isActive turns false at frame 138.
        this.tick = (GameScene.frameCounter + this.lifeTicks);
        this.image.setColor(this.tint | 0xff000000);
    }

    public final boolean isActive()
    {
        return (GameScene.frameCounter - this.tick) < 8;
    }

    @Override
    public final void onUpdate()
    {
        int val = GameScene.frameCounter - this.tick;

        // Before the end tick the difference is negative; clamping it to 0 keeps alpha at the full
        // 255.
        val = Math.max(val, 0);

        int alpha = RandomUtil.lerp(255, 0, val, 8);

        int argb = this.tint;

        argb &= 0x00ffffff;
        argb |= (alpha << 24);

        final int rgba = Colors.blend(argb, 0);
        this.image.setColor(rgba);

        if (!this.paused)
        {
            this.y -= 1 << 18;
        }
    }

    public final void draw()
    {
        if (this.paused)
        {
            // flashMask selects the bits of EvacGame.ticks that must all be zero for the text to
            // show; e.g. mask 4 shows it for four ticks and hides it for four.
            if ((EvacGame.ticks & this.flashMask) == 0)
            {
                this.image.draw(this.x, this.y, 48);
            }
        }
        else
        {
            final int x = (this.x - GameScene.offsetX) >> 16;
            final int y = (this.y - GameScene.offsetY) >> 16;
            this.image.draw(x, y, 48);
        }
    }

    @Override
    public final Prototype newInstance()
    {
        return new FadingSprite(this.font);
    }

    @Override
    public final Prototype clone()
    {
        return cloneFrom(this, this);
    }
}
