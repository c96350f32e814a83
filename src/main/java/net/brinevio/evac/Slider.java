package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;
import mojo.Sprite;

// sprite that steps toward a target position and removes itself on arrival
public final class Slider extends Actor2
{
    /**
     * Template used by obtain() and copy().
     */
    private static Slider prototype = new Slider();

    private Animation sprite;
    private int targetX, currentX, targetY, currentY, maxStep;


    public Slider()
    {
        sprite = new Animation();
    }

    @Override
    public final void load(DataReader p)
    {
        int frame = p.readInt();
        int hflip = p.readShort();

        Sprite src = Sprite.get(frame);
        sprite.setFrames(src);
        sprite.setRotationFlip(hflip);
        sprite.setDepth(1);
    }


    public final void init(int animId, int x, int y, int tx, int ty, int step, int rotation)
    {
        Sprite src = Sprite.get(18);
        sprite.setFrames(src);
        sprite.setDepth(1);
        sprite.setRotationFlip(rotation);

        currentX = x;
        currentY = y;
        sprite.setPosition(x, y);

        targetX = tx;
        targetY = ty;

        // Fixed per-axis cap per update. init must run before update, because with maxStep at 0
        // the slider never moves or finishes.
        maxStep = 1651507;
    }

    @Override
    public final void reset()
    {
        super.reset();

        // One step is taken before the animation starts, so the first frame is already advanced.
        stepTowardTarget();

        sprite.start(0);
        sprite.setPosition(currentX, currentY);
    }

    @Override
    public final void onUpdate()
    {
        // step toward the target by at most maxStep per axis
        stepTowardTarget();
        sprite.setPosition(currentX, currentY);

        // The clamp never overshoots, so the position eventually equals the target exactly and
        // this test is reached.
        if (currentX == targetX && currentY == targetY)
        {
            // mark this slider finished
            finish();

            // remove self from playfield
            GameScene.current.removeEntity(this);
        }
    }

    // init has already aimed at the unit's position.
    public final void setTarget(Prototype unit)
    {
    }

    private void finish()
    {
        // A finished slider stays still until init gives it a step again.
        maxStep = 0;
    }

    private void stepTowardTarget()
    {
        int dx = RandomUtil.clamp(targetX - currentX, -maxStep, maxStep);
        int dy = RandomUtil.clamp(targetY - currentY, -maxStep, maxStep);

        currentX += dx;
        currentY += dy;
    }

    @Override
    public final void checkCatch()
    {
        GameScene.registerSprite(sprite, 2);
    }

    @Override
    public final Prototype newInstance()
    {
        return new Slider();
    }

    @Override
    public final Prototype clone()
    {
        return cloneFrom(prototype, this);
    }

    @Override
    protected final void copyFrom(Prototype template)
    {
        super.copyFrom((Slider) template);
    }

    public static Slider obtain()
    {
        return (Slider) prototype.allocate();
    }
}
