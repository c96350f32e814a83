package net.brinevio.evac;

public class Actor2 extends mojo.GameObject {
    byte kind;
    boolean visible;
    int packedPos;
    
    int timer;
    int score;
    int animFrame;
    int elapsed;
    int lives;
    int counter;
    int delay;
    int slot;
    
    public void reset() {}
    public void onActivate() {}
    
    public void onDeactivate() {}
    public void onRemove() {}
    public void onUpdate() {}
    public void checkCatch() {}
    public void updateBounds() {}
    
    public boolean hasLives() {
        return lives != 0;
    }
    
    /**
     * y goes in the high 16 bits and x in the low ones, so (2, 4) packs to 0x00040002. x must fit
     * in 0..65535.
     */
    public final void setHitBox(int x, int y) {
        packedPos = (y << 16) | x;
    }

    protected final void copyFrom(Actor2 o) {
        kind = o.kind;
        visible = o.visible;
        packedPos = o.packedPos;

        // Timers and counters restart at zero. counter and slot are left as they were.
        timer = 0;
        score = 0;
        animFrame = 0;
        elapsed = 0;
        lives = 0;
        delay = 0;

        afterCopy();
    }
}
