/*
 * Menu style for the main menu. setupColors fills the shared style fields, and the item, button
 * and layout overrides build menu entries and attach decoration images to them. onBuild, onUpdate
 * and onPaint run an animated background of 20 sparks that fly in from beyond the screen edges
 * past the center. onMenu queues a reminder dialog, and onMessage lets the reply turn that
 * reminder off.
 */
package net.brinevio.evac;

import mojo.Curve;
import mojo.Application;
import mojo.FixedMath;
import mojo.Font;
import mojo.Prototype;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;
import mojo.Sprite;

public final class MainMenu extends MenuStyle
{
    // Spark
    private static int[] spriteData;
    /**
     * Paint counter, advanced once per onPaint; each spark stores its start tick against it, so
     * spark motion follows the paint rate.
     */
    private static int tick;

    /**
     * Prototype 0 used as a curve; sampled by spark age, it gives the per-axis scale factors for
     * each spark.
     */
    private static Curve rng;

    private static Sprite sparkBatch;
    private static Image sparkImage;
    /**
     * Background transform; null until the first onBuild, which is why onUpdate checks it.
     */
    private static Canvas sparkCanvas;

    private static String VERSION = "EVAC 2.4.4-48 ";

    // Pairs of background color and spark color
    private static final int[] PALETTE =
            {
                    0x6F0000,
                    0xFFAA00,
                    0x6F0000,
                    0xFF00AA,
                    0x005500,
                    0xAAFF00,
                    0x005500,
                    0x00FFAA,
                    0x00008F,
                    0x00AAFF,
                    0x00008F,
                    0xAA00FF};

    public MainMenu()
    {
        backgroundId = 0x4f;
        musicId = 0x54;
    }

    /**
     * Must run before addItem, layoutItems or StoryScreen use itemFont or textFont, since all
     * fonts and sizes live in these shared fields.
     */
    public static void setupColors()
    {
        itemFont = Font.get(1);
        labelFont = Font.get(2);
        headlineFont = Font.get(3);
        textFont = Font.get(4);
        messageFont = Font.get(4);
        subtitleFont = Font.get(5);
        hintFont = Font.get(6);
        itemColor = -16777216;
        itemPadding = 12;
        itemWidth = 80;
        itemSpacing = 10;
        labelColor = -16777216;
        labelAlign = 0;
        labelPadding = 5;
        labelHeight = 20;
        titleColor = -16777216;
        titleShadowColor = -16777216;
        titleHighlightColor = -1;
        headerFont = headlineFont;
        footerFont = textFont;
        versionText = MainMenu.VERSION;
        versionMargin = 20;
        scoreFont = textFont;
        scoreSize = 14;
        rowHeight = 16;
        rowSpacing = 20;
        rowPadding = 10;
        rowWidth = 120;
        scoreColor = -1;
        rankColor = -1;
        scoreShadowColor = -16777216;
        dialogFont = textFont;
        dialogPadding = 8;
        dialogMargin = 10;
        dialogWidth = 120;
        dialogDimColor = -8355712;
        dialogTextColor = -1;
        dialogShadowColor = -16777216;
        dialogTitleColor = -1;
        dialogBorderColor = -4473925;
        buttonHeight = 20;
        buttonPadding = 5;
        buttonWidth = 120;
        buttonColor = -1;
        buttonShadowColor = -16777216;
        buttonFont = textFont;
        leaderboardIds = new int[]{0};
        leaderboardTitles = new String[]{"HALL OF FAME"};
        leaderboardIndex = 0;
        scoreDigits = 3;
        columnCount = 2;
        highlightColor = -1;
        highlightPadding = 8;
    }

    /**
     * Returns null and adds nothing while EvacGame.hasShield is set; otherwise it calls
     * MenuStyle's addButton directly with image 18, so this class's addButton override and its
     * decoration are not used here.
     */
    @Override
    public final Layer addBackButton(final Group root,
                                     final Prototype canvas,
                                     final int opacity)
    {
        Layer controlLayer = null;
        if (!EvacGame.hasShield)
        {
            controlLayer =
                    super.addButton(root,
                                    canvas,
                                    opacity,
                                    null,
                                    Resources.getImage(18),
                                    -1);
        }
        return controlLayer;
    }

    @Override
    public final Layer addButton(final Group root,
                                 final Prototype canvas,
                                 final int opacity,
                                 final String icon,
                                 final Image scrollImage,
                                 final int color)
    {
        final Layer ctrl =
                super.addButton(root,
                                canvas,
                                opacity,
                                icon,
                                scrollImage,
                                color);

        // Every button added through this override gets a decoration with rules 0 and image 7,
        // bound to the new control.
        MainMenu.addLayerPart(root, ctrl, 0, 7);

        return ctrl;
    }

    @Override
    public final Layer addSideButton(final Group root,
                                     final Prototype canvas,
                                     final int opacity,
                                     final String icon,
                                     final Image scrollImage,
                                     final int color)
    {
        final Layer ctrl =
                super.addSideButton(root,
                                    canvas,
                                    opacity,
                                    icon,
                                    scrollImage,
                                    color);

        // The side decoration is added only when neither the current screen nor the canvas is
        // MainMenuScreen.instance.
        final boolean decorate = currentScreen != MainMenuScreen.instance && canvas != MainMenuScreen.instance;
        // Screens other than MainMenuScreen get a decoration with rules 1 and image 8.
        if (decorate)
        {
            MainMenu.addLayerPart(root, ctrl, 1, 8);
        }

        return ctrl;
    }

    /**
     * Creates a fill-layout Decoration attached to ctrl with the value 8, the given rules and
     * image frame, then adds it to root.
     */
    public static void addLayerPart(
            final Group root,
            final SceneNode ctrl,
            final int rules,
            final int frame)
    {
        final Decoration fade = new Decoration();
        fade.setLayout(Point.FILL);
        fade.attach(ctrl, 8, rules, Resources.getImage(frame));
        root.add(fade);
    }

    @Override
    public final Layer addItem(final Group root,
                               final Prototype canvas,
                               final int opacity,
                               final String content)
    {
        final Indicator label = new Indicator();

        label.setType(opacity);
        label.setListener(canvas);
        final Font font = MainMenu.itemFont;
        Screen.addText(label,
                       content,
                       font,
                       itemColor,
                       Point.LABEL)
                .setAlign(0);

        // The text width is stored in alpha so layoutItems can find the widest label without
        // measuring the strings again.
        label.alpha = font.stringWidth(content);
        root.add((SceneNode) label);

        return label;
    }

    /**
     * Every child of root must be an Indicator whose alpha holds its text width. Example: font
     * height 24 gives gap 6 and gapMax 32; screen height 480 and 5 items 60 high give (400 - 300)
     * / 4 = 25 as the candidate spacing before RandomUtil.clamp.
     */
    @Override
    public final void layoutItems(final Group root)
    {
        final int lineHeight = MainMenu.itemFont.getHeight();
        final int itemHeight = Resources.getImage(0).getHeight();
        final int gap = lineHeight / 4;
        final int gapMax = lineHeight * 4 / 3;
        final int itemCount = root.getChildCount();

        int labelWidth = 0;
        for (int i = 0; i < itemCount; ++i)
        {
            final Indicator label = (Indicator) root.getChild(i);
            final int width = label.alpha;
            labelWidth = Math.max(width, labelWidth);
        }

        int verticalGap = 0;
        // With one item or none there is nothing to share, and the division by itemCount - 1 is
        // skipped; zero items give totalHeight 0.
        if (itemCount > 1)
        {
            final int contentHeight =
                    Application.height - 80;
            final int itemsHeight = itemCount * itemHeight;
            verticalGap = RandomUtil.clamp((contentHeight - itemsHeight) / (itemCount - 1), gap, gapMax);
        }

        // The layout is 240 pixels wider than the widest label.
        final int wrapWidth = labelWidth + 240;
        final int totalHeight = verticalGap * (itemCount - 1) + itemHeight * itemCount;

        final Point interior = Point.create(0, 0);
        interior.setWidth(wrapWidth, 0);
        interior.setHeight(totalHeight, 0);

        root.setLayout(interior);
    }

    @Override
    public final void onUpdate()
    {
        if (sparkCanvas != null)
        {
            // Parsed as (Application.width + 2) << 16. The background is rescaled every update so it
            // covers the screen plus 2 pixels.
            final int wx = (Application.width + 2 << 16) / sparkImage.getWidth();
            final int wy = (Application.height + 2 << 16) / sparkImage.getHeight();
            sparkCanvas.setScale(wx, wy);
        }
    }

    @Override
    protected final void onBuild()
    {
        // Spark state is static, so it is built once on the first onBuild; later builds only pick
        // new colors.
        if (sparkImage == null)
        {
            sparkImage = Resources.getImage(17);

            final int wx = (Application.width + 2 << 16) / sparkImage.getWidth();
            final int wy = (Application.height + 2 << 16) / sparkImage.getHeight();
            sparkCanvas = new Canvas();
            sparkCanvas.setScale(wx, wy);
            // 0xffff0000 is -1.0 in 16.16, so the background, scaled to 2 pixels more than the
            // screen, overhangs each edge by one pixel.
            sparkCanvas.setTranslation(0xffff0000, 0xffff0000);

            rng = (Curve) Prototype.lookup(0x0);

            sparkBatch = Sprite.get(11);
            // Eight ints per spark: unused, size, start x, start y, velocity x, velocity y, start
            // tick and lifetime in ticks.
            spriteData = new int[8 * 20];

            for (int i = 0; i < 20; ++i)
            {
                MainMenu.initSpark(i);

                final int offset = i * 8;
                final int speed = spriteData[7 + offset];
                final int skip = RandomUtil.randomInRange(0, speed);
                // Each start tick is moved back by a random part of its lifetime, so the first
                // sparks appear already spread along their paths instead of all starting together.
                spriteData[6 + offset] -= skip;
            }
        }

        // PALETTE holds 6 pairs, so 5 is the last pair index; entry color * 2 goes to the
        // background with alpha set to 0xff, and entry color * 2 + 1 goes to the sparks with the
        // top byte cleared.
        final int color = RandomUtil.randomUpTo(PALETTE.length / 2 - 1);

        sparkImage.setColor(PALETTE[0 + color * 0b10] | 0xff000000);
        sparkBatch.setColor(PALETTE[1 + color * 0b10] & 0x00ffffff);
    }

    /**
     * Draws the background, then each spark at its start plus velocity times its age; a spark
     * older than its lifetime that has moved beyond any screen edge by more than its drawn size is
     * re-created by initSpark and not drawn that frame.
     */
    @Override
    protected final void onPaint()
    {
        sparkImage.draw(sparkCanvas);

        int offset = 0;
        final int gameTick = MainMenu.tick++;

        for (int i = 0; i < 20; ++i)
        {
            // Slot 0 of each spark is unused here
            offset++;
            final int size = spriteData[offset++];
            final int stretchX = spriteData[offset++];
            final int stretchY = spriteData[offset++];
            final int vx = spriteData[offset++];
            final int vy = spriteData[offset++];

            final int tickStart = spriteData[offset++];
            final int tickEnd = spriteData[offset++];

            final int dt = gameTick - tickStart;
            int x = vx * dt + stretchX;
            int y = stretchY + vy * dt;

            // size is 16.16 and 64 << 16 is 64.0, so a size of 6.0 gives a drawn size of 384
            // pixels, which is also the culling margin.
            final int sz = FixedMath.mul(size, 64 << 16);

            boolean cull = false;

            // Bounds are tested only after the lifetime, so a spark that starts off screen is not
            // culled before it flies in.
            if (dt > tickEnd)
            {
                final int wx = x >> 16;
                final int wy = y >> 16;
                final int psz = sz >> 16;

                if (wx < -psz)
                {
                    cull = true;
                }
                else
                {
                    if (wx > (Application.width + psz))
                    {
                        cull = true;
                    }
                    else
                    {
                        if (wy < -psz)
                        {
                            cull = true;
                        }
                        else
                        {
                            if (wy > (psz + Application.height))
                            {
                                cull = true;
                            }
                        }
                    }
                }
            }

            if (cull)
            {
                MainMenu.initSpark(i);
            }
            else
            {
                // The curve is sampled cyclically by age, and its two values scale the spark's
                // size on x and y.
                final int[] frame = rng.valueAt(dt % rng.length());

                tmpCanvas.setScale(FixedMath.mul(size, frame[0]),
                                   FixedMath.mul(size,
                                                 frame[1]));

                tmpCanvas.setTranslation(x, y);
                sparkBatch.draw(tmpCanvas);
            }
        }
    }

    protected static void addSpark(final int color, final int colorSec)
    {
        sparkImage.setColor(color);
        sparkBatch.setColor(colorSec);
    }

    /**
     * Picks a size w from 4.0 to 8.0 and a speed computed from it, a start point beyond the screen
     * edge on a random ray from the center, and a heading toward a random point 240 pixels from
     * the center. The lifetime is the number of ticks needed to cross twice the edge distance,
     * plus one.
     */
    private static void initSpark(final int i)
    {
        final int w = RandomUtil.randomInRange(4 << 16, 8 << 16);
        final int speed = RandomUtil.lerp(1 << 16, 1 << 15, w, 8 << 16) * 2;

        // The size in whole pixels times 64; e.g. w = 6.0 (393216) gives 384.
        final int b = w * 64 / (1 << 16);
        final int offset = i * 8;

        // 411776 is a full turn in 16.16 fixed point
        final int angle = RandomUtil.randomInRange(0, 411776);

        final int cos = FixedMath.cos(angle);
        final int sin = FixedMath.sin(angle);

        // The start point sits where the ray meets the screen rectangle grown by 2b on each side,
        // so a new spark begins fully off screen.
        final int len = edgeDistance(cos, sin, b * 2);

        final int centerX = Application.width / 2 << 16;
        final int centerY = Application.height / 2 << 16;

        final int sx = FixedMath.mul(len, cos) + centerX;
        final int sy = FixedMath.mul(len, sin) + centerY;

        final int angle2 = RandomUtil.randomInRange(0, 411776);

        // cos and sin are 16.16, so multiplying by the plain integer 240 gives a 16.16 offset of
        // 240 pixels from the center.
        final int dx = FixedMath.cos(angle2) * 240 + centerX;
        final int dy = FixedMath.sin(angle2) * 240 + centerY;

        final int vx = (dx - sx);
        final int vy = (dy - sy);

        final int d = FixedMath.length(vx, vy);

        final int x = FixedMath.div(vx, d);
        final int y = FixedMath.div(vy, d);

        final int wx = FixedMath.mul(speed, x);
        final int wy = FixedMath.mul(speed, y);

        // Adding one keeps the lifetime at least 1 tick; onPaint does not cull a spark until its
        // age exceeds this value.
        final int time = (FixedMath.div(edgeDistance(x, y, b) * 2, speed) >> 0x10) + 1;

        spriteData[offset] = 0;
        spriteData[offset + 1] = w;
        spriteData[offset + 2] = sx;
        spriteData[offset + 3] = sy;
        spriteData[offset + 4] = wx;
        spriteData[offset + 5] = wy;
        // The start tick is the current paint tick, so a re-created spark starts at age zero.
        spriteData[offset + 6] = MainMenu.tick;
        spriteData[offset + 7] = time;
    }

    /**
     * Distance from the screen center along (x, y) to the rectangle whose half-extents are width /
     * 2 + b and height / 2 + b, found by dividing the half-extent on the dominant axis by that
     * component. Example: width 640, b 0 and direction (1.0, 0) give 320.0.
     */
    private static int edgeDistance(int x, int y, int b)
    {
        final int absX = Math.abs(x);
        final int absY = Math.abs(y);

        if (absX > absY)
        {
            // Parsed as (Application.width / 2 + b) << 16, since + binds tighter than <<.
            return FixedMath.div(Application.width / 2 + b << 16, absX);
        }
        else
        {
            return FixedMath.div(Application.height / 2 + b << 16, absY);
        }
    }

    /**
     * A single scratch transform reused for every spark draw.
     */
    private static Canvas tmpCanvas = new Canvas();

    /**
     * The dialog is queued only when a reminder time is set and Timer.isDue accepts it,
     * LevelSelectScreen is finished, flag 64 is set and the current session has an account. Its
     * title and message are entries 0 and 1 of string table 81, and this menu is its listener.
     */
    @Override
    protected final void onMenu(final DialogQueue aux)
    {
        final long pledgeTime = Platform.getReminderTime();

        if ((pledgeTime > 0) && Timer.isDue(Platform.currentTimeMillis(), pledgeTime, 1, 10))
        {
            Dialog pledge = null;
            if (LevelSelectScreen.instance.isFinished())
            {
                if (EvacGame.instance.getFlag(64))
                {
                    final Session session = Session.current;
                    if ((session != null) && (session.account != null))
                    {
                        final String[] dialogStrings = ((Strings) Prototype.lookup(81)).lines;
                        pledge = new Dialog();

                        pledge.account = session.account;
                        pledge.title = dialogStrings[0];
                        pledge.message = dialogStrings[1];

                        pledge.footer = Application.getString(80);

                        pledge.setListener(this);
                    }
                }
            }
            if (pledge != null)
            {
                aux.add(pledge);
            }
        }
    }

    @Override
    public final void onMessage(
            final int type,
            final Object id,
            final Object data)
    {
        if (id instanceof Dialog)
        {
            if (type == 2)
            {
                // Type 2 from the dialog clears flag 64, so onMenu stops queuing the reminder.
                EvacGame.instance.setFlag(64, false);
            }
        }
    }
}
