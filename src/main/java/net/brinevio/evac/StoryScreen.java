/*
 * Plays a story of text lines over a background scaled to the screen, with a portrait and a sound
 * chosen per line. onUpdate turns state 1 into a fade-in of the next line; render moves fade-in to
 * hold after 20 ticks and fade-out back to state 1 after 30. A tap anywhere (command 1) starts the
 * fade-out. After the last line the touch zones shrink to one full-screen zone whose command 3
 * shows nextScreen.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Colors;
import mojo.Font;
import mojo.Image;
import mojo.Scene;
import mojo.DataReader;
import mojo.TextImage;

/**
 * Story screen that shows a background and steps through text lines.
 * <p>
 * Each line has a portrait frame and a sound that is played when the line appears.
 */
public final class StoryScreen extends Screen
{
    /**
     * Indexed by each line's byte in lineFrames, so those bytes must be 0 to 2.
     */
    private static final int[] frameIds = { 31, 30, 32 };
    /**
     * Sound group passed to Sounds.playRandom for each frame index.
     */
    private static final int[] frameColors = { 93, 93, 89 };

    private static TextImage titleFont, skipFont;
    private static Image frameImage;
    private static Font storyFont;
    private static Canvas scaler = new Canvas();

    private Image background;
    Scene nextScreen;
    /**
     * Zone id from the last press; 0 means none, and onRelease runs a command only when press and
     * release hit the same zone.
     */
    private int pressedCell;
    private RectList cells = new RectList(8);
    private Canvas transform = new Canvas();

    private int state;          // 0=inactive, 1=next line, 2=holding, 3=fading in, 4=fading out
    int stateStart;             // Timestamp when current state began
    private int lineIndex;
    private String[] lines;     // Text to display
    private byte[] lineFrames;  // Index into frameIds per line
    private Image portrait;     // Current portrait frame

    private int lastTime;       // Tick when the screen was entered
    // Tick of the last line sound
    private int nextBeep;
    private int textColor, fadeColor;
    private int viewWidth;

    @Override
    public final void load(DataReader in)
    {
        // Used in onShow as the id passed to Resources.loadImage for the background.
        this.viewWidth = in.readInt();
        this.fadeColor = in.readRgb() | 0xff000000;
        this.textColor = in.readRgb() | 0xff000000;

        int count = in.readInt();

        this.lineFrames = new byte[count];
        this.lines = new String[count];

        for (int i = 0; i < count; i++)
        {
            this.lineFrames[i] = (byte) in.readByte();
            this.lines[i] = in.readString();
        }
    }

    @Override
    public final void onEnter()
    {
        this.state = 0;

        // The shared text images and frame image are created once for all instances from
        // MainMenu.textFont, so MainMenu.setupColors must run first.
        if (titleFont == null)
        {
            storyFont = MainMenu.textFont;
            titleFont = storyFont.createText();
            skipFont = storyFont.createText();
            skipFont.setText("Skip", 0);
            frameImage = Resources.getImage(3);
        }

        this.state = 1;
        this.lineIndex = 0;
        // Reads lineFrames[0], so a story needs at least one line.
        this.portrait = Resources.getImage(frameIds[this.lineFrames[0]]);
        this.lastTime = EvacGame.ticks;
        // Set 100 ticks in the past so the first line's sound passes the 20-tick gap check in
        // onUpdate.
        this.nextBeep = EvacGame.ticks - 100;
    }

    @Override
    public final void onShow()
    {
        super.onShow();

        MainMenu.addSpark(this.fadeColor, this.textColor);

        final Image bg =
                (this.background = Resources.loadImage(this.viewWidth));

        final int wx = (EvacGame.screenWidth << 16) / bg.getWidth();
        final int wy = (EvacGame.screenHeight << 16) / bg.getHeight();
        this.transform.setScale(wx, wy);

        this.cells.clear();
        // A 64-pixel command 3 zone in the bottom-right corner, where "Skip" is drawn, and a
        // full-screen command 1 zone that fades out the current line.
        this.cells.add(3,
                       Application.width - 64,
                       Application.height - 64,
                       64,
                       64);
        this.cells.add(1, 0, 0, Application.width, Application.height); // touch
        // zones
    }

    @Override
    public final void onHide()
    {
        // background is set in onShow, so onHide must follow an onShow.
        this.background.release();
    }

    @Override
    public final void onPress(final int x, final int y)
    {
        final int c = this.cells.findAt(x, y);
        if (c != -1)
        {
            this.pressedCell = c;
        }
    }

    @Override
    public final void onKey(final int key)
    {
        // Key 7 does what a tap in the middle of the screen does: the next line, or leave.
        if (key == 7)
        {
            onCommand(this.cells.findAt(Application.width / 2, Application.height / 2));
        }
        super.onKey(key);
    }

    @Override
    public final void onDrag(final int x, final int y)
    {

        if (this.pressedCell != 0)
        {

        }
    }

    @Override
    public final void onRelease(final int x, final int y)
    {
        final int c = this.cells.findAt(x, y);
        if (c == this.pressedCell)
        {
            this.pressedCell = 0;
            onCommand(c);
        }
        else
        {
            this.pressedCell = 0;
        }
    }

    @Override
    protected final void onCommand(final int command)
    {
        switch (command)
        {
            case 1:
                // Taps within 15 ticks of entering are ignored. A tap during fade-in or hold
                // restarts the fade-out from full alpha.
                if ((EvacGame.ticks - this.lastTime) > 15)
                {
                    this.stateStart = EvacGame.ticks;
                    this.state = 4;
                }
                break;

            case 2:
                // Ends the story at once, as when the lines run out.
                this.state = 0;
                this.resetCells();
                break;

            case 3:
                EvacGame.instance.showScreen(nextScreen);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onUpdate()
    {
        // Only state 1 does work here; fading and holding are timed in render.
        if (this.state != 1)
        {
            return;
        }

        // No more text? end
        if (this.lineIndex >= this.lines.length)
        {
            this.state = 0;
            this.resetCells();
        }
        else
        {
            final int frameIndex = this.lineFrames[this.lineIndex];
            // Wrapped to 536 pixels and drawn anchored at left + 528.
            final String text = storyFont.wrap(536, this.lines[this.lineIndex]);
            this.portrait = Resources.getImage(frameIds[frameIndex]);
            titleFont.setText(text, 16);
            this.stateStart = EvacGame.ticks;
            this.state = 3;
            // Sounds play at most once per 20 ticks; e.g. lines shown at ticks 100 and 115 play
            // only the first sound.
            if ((EvacGame.ticks - this.nextBeep) > 20)
            {
                this.nextBeep = EvacGame.ticks;
                Sounds.playRandom(frameColors[frameIndex], 4);
            }
            this.lineIndex++;
        }
    }

    @Override
    public final void render()
    {
        // The state changes for fade-in, hold and fade-out happen here, so their timing depends on
        // render being called.
        drawBackground();

        final Image bg = this.background;
        bg.draw(Application.width / 2,
                Application.height,
                24);

        if (this.state == 0)
        {
            return;
        }

        int alpha = 255;
        final int elapsed = EvacGame.ticks - this.stateStart;
        boolean drawLine = true;

        switch (this.state)
        {
            case 1: // Waiting for the next line
                drawLine = false;
                break;

            case 3: // Fade in
                alpha = RandomUtil.lerp(0, 255, elapsed, 20);

                if (elapsed >= 20)
                {
                    this.stateStart = EvacGame.ticks;
                    this.state = 2;
                }
                break;

            case 2: // Hold
                // Besides this limit, command 1 also ends the hold.
                if (elapsed >= 1000000)
                {
                    this.stateStart = EvacGame.ticks;
                    this.state = 4;
                }
                break;

            case 4: // Fade out
                alpha = RandomUtil.lerp(255, 0, elapsed, 30);
                if (elapsed >= 30)
                {
                    this.stateStart = EvacGame.ticks;
                    this.state = 1;
                    // The line is hidden on the tick its fade-out ends; onUpdate then loads the
                    // next one.
                    drawLine = false;
                }
                break;

            default:
                break;
        }

        if (drawLine)
        {
            final Image frame = frameImage;
            final int textHeight = titleFont.getHeight();
            // The frame stretches vertically once the text is taller than 280 pixels; e.g. a
            // height of 350 gives scaleY 81920 (1.25), drawn at twice that, with x fixed at 131072
            // (2.0).
            final int boxHeight = Math.max(textHeight, 280);

            final int centerX = Application.width / 2;
            final int centerY = Application.height / 2 - 10;

            final int scaleY = (boxHeight << 16) / 280;
            final int left = centerX - frame.getWidth() * 2 / 2;
            final int top = centerY - (scaleY * 2 * frame.getHeight() >> 16) / 2;

            // Gray level and alpha both follow alpha, so the frame, text and portrait fade
            // together.
            final int argb = Colors.fromGrayAlpha(alpha, alpha);

            scaler.setScale(131072, scaleY * 2);

            frame.setColor(argb);
            frame.drawTransformed(centerX, centerY, 48, scaler);

            final int textY = centerY - textHeight / 2;
            titleFont.setColor(argb);
            titleFont.draw(left + 260 + 268, textY, 20);

            this.portrait.setColor(argb);
            this.portrait.draw(left - 4, top - 4, 5);
        }

        // Reached only when state is not 0, so "Skip" disappears once the story has ended.
        skipFont.draw(Application.width - 8, Application.height - 8, 10);
    }

    /**
     * Resets touch zones to a single full-screen area that leaves the screen.
     */
    private void resetCells()
    {
        this.cells.clear();

        this.cells.add(3, 0, 0, Application.width, Application.height);
    }

}
