/*
 * Moves an actor between cells of the level board, each 42 pixels wide, with positions in 16.16
 * fixed point. moveTo claims the target cell and records the start cell. onUpdate then steps
 * toward the target by at most speed per axis each frame, collects pieces in any cell it passes,
 * and frees the start cell on arrival.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

// actor that moves from cell to cell on the level board
public final class Walker extends Actor
{
    private static Prototype prototype = new Walker();

    private GlowSprite marker;
    private LevelBoard map;
    private int pixelX, pixelY;
    private int targetPixelX, targetPixelY;
    private int savedCell;
    /**
     * 0 while idle, 1 while moving toward the target.
     */
    private int state;
    /**
     * Per-axis step per frame, in fixed point.
     */
    int speed;
    private boolean showMarker;


    public Walker()
    {
        marker = new GlowSprite();
    }

    @Override
    public final void load(DataReader p)
    {
        super.load(p);
        showMarker = p.readBoolean();

        // scale speed by 42 / 26
        speed = 42 * p.readShort();
        // Integer division: a stored 13 gives 546 / 26 = 21.
        speed /= 26;
    }

    @Override
    public final void reset()
    {
        super.reset();

        visible = true;
        setHitBox(4, 0);

        map = GameScene.current.level;

        // init pixel synchronized fields
        pixelX = body.getPosX();
        pixelY = body.getPosY();
        targetPixelX = pixelX;
        targetPixelY = pixelY;

        // Cell index from fixed point: a pixelX of 100 << 16 gives 100 / 42, which is cell 2.
        int ix = (pixelX >> 16) / 42;
        int iy = (pixelY >> 16) / 42;
        map.setOccupant(ix, iy, this);
        state = 0;

        marker.setFrameIndex(0xFFFFCC00);
        marker.onEnter();
        marker.setPosition(pixelX, pixelY);
    }

    @Override
    public final void onUpdate()
    {
        switch (state)
        {
            case 1:
                {
                    int stepX = speed;
                    int stepY = speed;

                    // update discrete position
                    stepX = RandomUtil.clamp(targetPixelX - pixelX, -stepX, stepX);
                    stepY = RandomUtil.clamp(targetPixelY - pixelY, -stepY, stepY);

                    // update fluid position
                    pixelX += stepX;
                    pixelY += stepY;

                    // On arrival, the target cell claimed in moveTo stays occupied and only the
                    // start cell is released.
                    if (targetPixelX == pixelX && targetPixelY == pixelY)
                    {
                        // end transition
                        state = 0;
                        map.clearOccupant(savedCell);
                    }

                    // update pickup flags
                    int x = (pixelX >> 16) / 42;
                    int y = (pixelY >> 16) / 42;
                    if (map.collectPiece(x, y)) GameScene.current.hud.onAuraCollected();


                    // refresh graphics
                    body.setPosition(pixelX, pixelY);
                    marker.setPosition(pixelX, pixelY);
                    updateBounds();

                } break;
        }
    }

    public final void moveTo(int targetX, int targetY)
    {
        // Cell centre in pixels: cell 2 maps to 2 * 42 + 21 = 105, which is then shifted into
        // fixed point.
        int tx = (targetX * 42) + 21;
        int ty = (targetY * 42) + 21;

        tx <<= 16;
        ty <<= 16;

        // Repeating the current target is ignored. Redirecting mid-move first releases the cell
        // saved at the previous start and the target cell claimed for it.
        if (state == 1)
        {
            if (targetPixelX == tx && targetPixelY == ty)
            {
                return;
            }
            map.clearOccupant(savedCell);
            map.clearOccupant(map.indexOf((targetPixelX >> 16) / 42, (targetPixelY >> 16) / 42));
        }

        int sx = (pixelX >> 16) / 42;
        int sy = (pixelY >> 16) / 42;
        // The start cell is kept for release on arrival, while the target cell is occupied at
        // once, so the walker holds both during a move.
        savedCell = map.indexOf(sx, sy);
        map.setOccupant(targetX, targetY, this);

        targetPixelX = tx;
        targetPixelY = ty;
        state = 1;

        // movement sound
        Sounds.play(112);
    }

    /**
     * Draws only within 84 pixels, two cells, in fixed point; the marker is registered at depth 1
     * before the body at depth 2.
     */
    @Override
    public final void checkCatch()
    {
        // render only if current cell is in range
        if (GameScene.isInRange(body.posX, body.posY, 84 * 65536))
        {
            if (showMarker) GameScene.registerSprite(marker, 1);
            GameScene.registerSprite(body, 2);
        }
    }

    @Override
    public final Prototype newInstance()
    {
        return new Walker();
    }

    @Override
    public final Prototype clone()
    {
        return cloneFrom(prototype, this);
    }

    @Override
    protected final void copyFrom(Prototype template)
    {
        // Copies only position, showMarker and speed; map, state and cell occupancy are rebuilt by
        // reset.
        Walker src = (Walker) template;
        pixelX = src.pixelX;
        pixelY = src.pixelY;

        showMarker = src.showMarker;
        speed = src.speed;

        super.copyFrom(src);
    }
}
