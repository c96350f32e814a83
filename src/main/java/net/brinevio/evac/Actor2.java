package net.brinevio.evac;

public class Actor2 extends mojo.Prototype {
    byte typeId;
    boolean visible;
    int hitBits;
    // Box in pixels, set by updateBounds; level and pairStamp belong to SpatialGrid.
    int left;
    int top;
    int right;
    int bottom;
    int level;
    int pairStamp;
    
    int timer;
    int score;
    int animFrame;
    int elapsed;
    int poolHandle;
    int counter;
    int delay;
    int slot;
    
    public void reset() {}
    public void resume() {}
    
    public void pause() {}
    public void onRemove() {}
    public void onUpdate() {}
    public void checkCatch() {}
    public void updateBounds() {}
    public void tick() {}
    protected void afterCopy() {}

    /** Collision with another actor (message 5). */
    public void onMessage(int msg, Object other) {}
    
    public boolean isInScene() {
        return poolHandle != 0;
    }
    
    /**
     * mask goes in the high 16 bits and groups in the low ones, so (2, 4) packs to 0x00040002.
     * groups must fit in 0..65535.
     */
    public final void setHitBox(int groups, int mask) {
        hitBits = (mask << 16) | groups;
    }

    protected final void copyFrom(Actor2 o) {
        typeId = o.typeId;
        visible = o.visible;
        hitBits = o.hitBits;

        // Timers and counters restart at zero. counter and slot are left as they were.
        timer = 0;
        score = 0;
        animFrame = 0;
        elapsed = 0;
        poolHandle = 0;
        delay = 0;

        afterCopy();
    }
}
