/*
 * Drives an enemy unit through a per-frame state machine: it wanders tile to tile on patrol,
 * switches to a faster chase toward the player ship when the ship is close and reachable, can plan
 * a full path to its Spawner target and be removed on arrival, and halts in a stuck or retreat
 * state where repeated hits end it through die. Movement is in 16.16 fixed point toward a tile
 * centre set by changeDir0 and stepped by animStep. Path searches fill the shared static
 * s_tmpPath, which is copied into the unit's own Path straight away. reset must run after load or
 * copyFrom so level, position and timers exist before onUpdate and checkCatch.
 */
package net.brinevio.evac;

public final class Unit extends Actor {
    // States
    private static final int STATE_DEAD = 0;
    private static final int STATE_PATROL = 1;
    private static final int STATE_WANDER = 2;
    private static final int STATE_HUNT = 3;
    private static final int STATE_STUCK = 4;
    private static final int STATE_RETREAT = 5;

    // Constants
    private static final int STUCK_RETREAT_TIME = 200;

    // State
    private int m_state;
    private Path m_path;

    /**
     * Scratch path shared by every Unit, so computePath copies a found path into m_path before
     * returning.
     */
    private static Path s_tmpPath = new Path(100);
    private LevelBoard m_level;

    // Timers
    private int m_holdCount;
    private int m_pathIndex;
    private int m_pathLength;
    private int m_hitCount;
    private int m_hitLimit;
    private int m_patrolStart;
    private int m_nextRepathTime;
    private int lastReplanTime;

    /**
     * Tile the unit was heading for before its latest pickNextCoord; excluded from the next pick
     * when another choice exists.
     */
    private int m_lastTileIndex;
    private int m_tileIndex;
    private int m_targetTile;
    private int m_lastCheckTime;

    private Spawner m_target;

    /**
     * Candidate tiles for pickNextCoord, shared by all units; only the first neighbors entries are
     * valid in a call.
     */
    private static int[] s_dirs = new int[4];

    private int body_speed;
    private int body_aggro_speed;
    private int m_patrolTime;
    private int m_repathDelay;

    private int color;
    private static mojo.Prototype PROTOTYPE = new Unit();
    private GlowSprite tween = new GlowSprite();
    private int m_speed;
    int m_x;

    private Animation m_anim;
    private int m_aggroDist;
    private int m_aggroTileDist;
    int m_y;

    private int m_dirIndex;
    private Animation m_exp = new Animation();

    public Unit() {
    }

    protected boolean m_active;

    @Override
    public mojo.Prototype newInstance() {
        return new Unit();
    }

    @Override
    public mojo.Prototype clone() {
        return cloneFrom(PROTOTYPE, this);
    }

    @Override
    public void load(mojo.DataReader db) {
        super.load(db);

        m_active = true;

        if (db.hasNext())
            m_active = db.readBoolean();

        // The loaded colour's alpha byte is forced to 0xff.
        color = db.readInt() | 0xff000000;
        // Speeds are rescaled by 42/26, so a stored 13 becomes 21.
        body_speed = (db.readInt() * 42) / 26;
        body_aggro_speed = (db.readInt() * 42) / 26;

        // With a stored byte of 3 the radius is 126 pixels and the path search limit becomes 126 *
        // 8 / 42 = 24.
        m_aggroDist = db.readByte() * 42;
        m_aggroTileDist = m_aggroDist * 8 / 42;

        m_patrolTime = db.readShort();
        // A negative value disables hunting, since the frame difference in onUpdate cannot reach
        // Integer.MAX_VALUE.
        if (m_patrolTime < 0)
            m_patrolTime = Integer.MAX_VALUE;

        m_repathDelay = db.readShort();
        // Half of MAX_VALUE leaves room to add the frame counter in reset and chaseHero without
        // overflow while the counter stays below it.
        if (m_repathDelay < 0)
            m_repathDelay = Integer.MAX_VALUE / 2;

        m_hitLimit = 15;
        if (db.hasNext())
            m_hitLimit = db.readByte();

        // -1 means no initial heading; setGoal can supply one.
        m_dirIndex = -1;
    }

    public void setGoal(Spawner target, int dir) {
        m_target = target;
        m_dirIndex = dir;
    }

    @Override
    public void reset() {
        super.reset();

        visible = true;
        setHitBox(2, 4);

        GameScene scene = GameScene.current;
        m_level = scene.level;

        m_x = body.getPosX();
        m_y = body.getPosY();

        // A goal equal to the position makes the first patrol update count as arrived and pick a
        // neighbour at once.
        m_goalX = m_x;
        m_goalY = m_y;

        m_tileIndex = idx(m_x, m_y);

        m_state = STATE_PATROL;
        m_speed = body_speed;
        m_nextRepathTime = GameScene.frameCounter + m_repathDelay;

        m_patrolStart = GameScene.frameCounter;
        lastReplanTime = 0;
        // Backdating by 15 frames lets the first off-line sighting in chaseHero plan at once
        // instead of waiting out its throttle.
        m_lastCheckTime = GameScene.frameCounter - 15;

        tween.setFrameIndex(color);
        tween.setPosition(m_x, m_y);
        tween.onEnter();

        m_anim = (Animation)body;

        m_deltaAnim = 0;
        m_hitCount = 0;
        // -10 keeps isHitRecently false at the start.
        m_hurtTime = -10;

        // Starting on a flagged tile presets the hit count to 100, above the default limit 15 and
        // the fixed 5 in checkTimeout, so a hit before any unhit check ends the unit; an unhit
        // check resets it to 0.
        if (checkAnimShaking0()) {
            m_hitCount = 100;
        } else {
            // With a heading from setGoal, the first goal is the tile scanDiagonal finds that way;
            // -1 leaves the goal at the current position.
            if (m_dirIndex != -1) {
                int px = m_x >> 16;
                int py = m_y >> 16;
    
                int tx = px / 42;
                int ty = py / 42;
                int dx = LevelBoard.DIRECTIONS[m_dirIndex * 2 + 0];
                int dy = LevelBoard.DIRECTIONS[m_dirIndex * 2 + 1];
                int index = m_level.scanDiagonal(tx, ty, dx, dy);
                if (index != -1)
                    changeDir0(index);
            }
        }

        m_exp.setDepth(1);
        m_exp.setFrames(mojo.Sprite.get(19));
    }

    private static final int ID_HURT = 5;

    private int m_hurtTime;

    @Override
    public void onMessage(int id, Object data) {
        // Only the frame of the hit is kept; isHitRecently and checkAnimShaking0 treat it as live
        // for that frame and the next.
        if (id == ID_HURT)
            m_hurtTime = GameScene.frameCounter;
        super.onMessage(id, data);
    }

    @Override
    public void onUpdate() {
        boolean planned = false;

        switch (m_state) {
            // A flagged tile or recent hit sends the unit to STATE_STUCK, and a sighted ship to
            // STATE_WANDER, before any patrol logic runs.
            case STATE_PATROL: {
                if (!checkAnimShaking() && !chaseHero(false, false)) {
                    if (m_target != null) {
                        // Hunting needs an idle spawner, m_patrolTime frames on patrol and 30
                        // frames since the last try, so a failed plan is retried at most every 30
                        // frames.
                        if (m_target.isIdle() && GameScene.frameCounter - m_patrolStart >= m_patrolTime
                                && GameScene.frameCounter - lastReplanTime >= 30) {
                            lastReplanTime = GameScene.frameCounter;

                            int src = idx(m_x, m_y);
                            int dst = idx(m_target.body.posX, m_target.body.posY);

                            planned = computePath(src, dst, Integer.MAX_VALUE);
                            if (planned) {
                                m_state = STATE_HUNT;
                                m_speed = body_speed;
                                m_targetTile = dst;
                                // computePath leaves m_pathIndex at 1, so this heads for entry 1,
                                // skipping entry 0.
                                changeDir0(m_path.get(m_pathIndex));
                            }
                        }
                    }

                    if (!planned) {
                        animStep();

                        int dx = m_goalX - m_x;
                        int dy = m_goalY - m_y;

                        dx = Math.abs(dx);
                        dy = Math.abs(dy);

                        // Within one step on both axes counts as arrived, since animStep lands
                        // exactly on the goal from there.
                        if (dx < m_speed && dy < m_speed) {
                            pickNextCoord();
                        }
                    }
                }
            }
                break;
            case STATE_WANDER: {
                // When the chase path ends or meets a flagged tile, chaseHero with chase set skips
                // the 15-frame throttle to look once more before falling back to patrol.
                if (!checkAnimShaking()) {
                    animStep();
                    if (advancePath()) {
                        if (!chaseHero(true, false)) {
                            m_state = STATE_PATROL;
                            m_speed = body_speed;
                            m_patrolStart = GameScene.frameCounter;
                        }
                    }
                }
            }
                break;
            case STATE_HUNT: {
                // immediateResponse lets a sighting during a hunt do the line test and replan
                // without waiting for m_nextRepathTime.
                if (!checkAnimShaking() && !chaseHero(false, true)) {
                    animStep();
                    if (advancePath()) {
                        int tile = idx(m_x, m_y);
                        // Only the planned target tile ends the unit and frees the spawner slot; a
                        // walk cut short elsewhere, such as by a flagged tile, drops back to
                        // patrol.
                        if (tile == m_targetTile) {
                            m_state = STATE_DEAD;
                            m_target.releaseSlot();

                            GameScene s = GameScene.current;
                            s.removeEntity(this);
                        } else {
                            m_state = STATE_PATROL;
                        }
                    }
                }
            }
                break;
            case STATE_STUCK:
                animStep();
                // The OR is nonzero when either axis still differs from the goal, that is, while
                // the unit is still moving.
                if ((m_goalX - m_x | m_goalY - m_y) != 0)
                    planned = true;

                // While moving, hit frames are tolerated up to m_hitLimit in a row; once arrived,
                // only 5.
                if (!checkTimeout(planned)) {
                    if (!planned) {
                        pickNextCoord();
                        animStep();
                    } else {
                        // Leaves STUCK only while moving, off flagged tiles and not just hit.
                        if (!checkAnimShaking0())
                            m_state = STATE_PATROL;
                    }
                }
                break;

            case STATE_RETREAT:
                // Retreat never moves; it ends after STUCK_RETREAT_TIME frames, or through die
                // after more than 5 hit frames in a row.
                if (!checkTimeout(false)) {
                    m_holdCount--;
                    if (m_holdCount <= 0)
                        m_state = STATE_PATROL;
                }
                break;
            case STATE_DEAD:
                break;
        }

        // Runs in every state, including a frame where die or arrival has just removed the unit.
        m_anim.setPosition(m_x, m_y);
        tween.setPosition(m_x, m_y);

        updateBounds();
    }

    private boolean checkAnimShaking() {
        boolean planned;

        if (checkAnimShaking0()) {
            m_state = STATE_STUCK;
            pickNextCoord();
            planned = true;
        } else {
            planned = false;
        }

        return planned;
    }

    /**
     * Counts frames in a row within one frame of a hit, resetting on any gap; returns true once
     * die has run.
     */
    private boolean checkTimeout(boolean planned) {
        if (isHitRecently()) {
            m_hitCount++;
            int timeout = planned ? m_hitLimit : 5;
            if (m_hitCount > timeout) {
                die();
                return true;
            }
        } else {
            m_hitCount = 0;
        }

        return false;
    }

    private boolean isHitRecently() {
        return GameScene.frameCounter - m_hurtTime <= 1;
    }

    private boolean checkAnimShaking0() {
        boolean shaking = true;

        // A recent hit counts as shaking without looking at the tile.
        if (GameScene.frameCounter - m_hurtTime > 1) {
            int px = m_x >> 16;
            int py = m_y >> 16;

            int tx = px / 42;
            int ty = py / 42;

            // Otherwise the result is the level's hasFlag test with mask -1 on the unit's current
            // tile.
            shaking = m_level.hasFlag(tx, ty, -1);
        }
        return shaking;
    }

    public boolean isDead() {
        return m_state == STATE_DEAD;
    }

    public boolean isRetreating() {
        return m_state == STATE_RETREAT;
    }

    public void startRetreat() {
        this.m_state = STATE_RETREAT;
        // Goal set to the position so the unit holds still and, back on patrol, picks a fresh
        // neighbour at once.
        this.m_goalX = this.m_x;
        this.m_goalY = this.m_y;
        m_holdCount = STUCK_RETREAT_TIME;

        // Started only when isPlaying reports false, the same test checkCatch uses to restart
        // it.
        if (!m_exp.isPlaying())
            m_exp.start(0);
    }

    public void attackTarget() {
        PlayerShip ship = GameScene.current.hud;
        // Same limited path search as a sighting but with no range, line or throttle checks;
        // changeDir switches to STATE_WANDER at aggro speed.
        if (planPath(m_x, m_y, ship.posX, ship.posY, m_aggroTileDist))
            changeDir(m_path.get(m_pathIndex));
    }

    private boolean chaseHero(boolean chase, boolean immediateResponse) {
        boolean seen;

        PlayerShip ship = GameScene.current.hud;
        if (!ship.isLatched() && !ship.isGhosting() && !ship.hasAura()) {
            int diffX = (ship.posX - m_x) >> 16;
            int diffY = (ship.posY - m_y) >> 16;

            // Range test in pixels: with m_aggroDist 126 and the ship 100 and 80 pixels away,
            // 10000 + 6400 = 16400 exceeds 15876, so the ship is not seen.
            if (diffX * diffX + diffY * diffY > m_aggroDist * m_aggroDist) {
                seen = false;
            } else {
                int myTileX = (m_x >> 16) / 42;
                int myTileY = (m_y >> 16) / 42;
                diffX = ship.tileX - myTileX;
                diffY = ship.tileY - myTileY;
                // Off the hero's row and column, or no clear line along it: plan a path instead
                if (diffX != 0 && diffY != 0 || !m_level.hasClearPath(myTileX, myTileY, ship.tileX, ship.tileY)) {
                    // Off-line sightings are checked at most every 15 frames unless chase is set.
                    if (!chase && GameScene.frameCounter - m_lastCheckTime < 15) {
                        seen = false;
                    } else {
                        m_lastCheckTime = GameScene.frameCounter;

                        boolean repath = immediateResponse || GameScene.frameCounter >= m_nextRepathTime;
                        if (repath) {
                            // When a repath is due, a failed line test ends the sighting outright
                            // and leaves m_nextRepathTime unchanged, so the next check tests
                            // again.
                            if (!LevelBoard.isPathClear(m_x, m_y, ship.posX, ship.posY))
                                return false;
                            m_nextRepathTime = GameScene.frameCounter + m_repathDelay;
                        }

                        // Between repaths the path is still planned on each throttled check;
                        // m_nextRepathTime only gates the line test above.
                        if (!planPath(m_x, m_y, ship.posX, ship.posY, m_aggroTileDist)) {
                            seen = false;
                        } else {
                            changeDir(m_path.get(m_pathIndex));
                            seen = true;
                        }
                    }
                } else {
                    // A one-entry path with index 0 makes advancePath report done as soon as the
                    // ship's tile is reached.
                    m_pathLength = 1;
                    m_pathIndex = 0;
                    m_nextRepathTime = GameScene.frameCounter + m_repathDelay;
                    changeDir(m_level.indexOf(ship.tileX, ship.tileY));
                    seen = true;
                }
            }
        } else {
            seen = false;
        }
        return seen;
    }
    

    private void changeDir(int dir) {
        m_state = STATE_WANDER;
        m_speed = body_aggro_speed;
        changeDir0(dir);
    }

    // -------------------------------------------------------------------------

    private boolean planPath(int srcX, int srcY, int dstX, int dstY, int maxTileDistance) {
        int src = idx(srcX, srcY);
        int dst = idx(dstX, dstY);
        return computePath(src, dst, maxTileDistance);
    }

    /**
     * Fills the shared s_tmpPath, then copies it into m_path; one entry or fewer counts as not
     * found, since walking starts at entry 1.
     */
    private boolean computePath(int src, int dst, int limit) {
        boolean found = true;

        boolean done = LevelBoard.canMoveBetween(s_tmpPath, src, dst, limit);
        int length = s_tmpPath.getLength();
        if (done && length > 1) {
            // Allocated on the first successful plan and reused after that.
            if (m_path == null)
                m_path = new Path(32);

            m_pathIndex = 1;
            m_pathLength = length;
            m_path.copyFrom(s_tmpPath);
        } else {
            found = false;
        }
        return found;
    }

    /**
     * Returns false while heading to the current waypoint or after moving on to the next; true
     * once the last waypoint is reached or the next tile fails the hasAnyFlag(tile, -1) test,
     * which stops the walk early.
     */
    private boolean advancePath() {
        boolean done = true;
        if (m_pathIndex < m_pathLength) {
            int dx = m_goalX - m_x;
            int dy = m_goalY - m_y;

            dx = Math.abs(dx);
            dy = Math.abs(dy);

            if (dx < m_speed && dy < m_speed) {
                ++m_pathIndex;
                if (m_pathIndex < m_pathLength) {
                    int tile = m_path.get(m_pathIndex);

                    if (!m_level.hasAnyFlag(tile, -1)) {
                        changeDir0(tile);
                        done = false;
                    }
                }
            } else {
                done = false;
            }
        }
        return done;
    }

    // Coordinates are 16.16 fixed point, tiles are 42 pixels wide
    private int idx(int dstX0, int dstY0) {
        // Example: pixel (100, 90) on a level 20 tiles wide is tile 2 + 2 * 20 = 42.
        return (dstX0 >> 16) / 42 + ((dstY0 >> 16) / 42) * m_level.width;
    }

    // -------------------------------------------------------------------------

    private void animStep() {
        // Each axis moves up to m_speed independently, so diagonal steps cover more ground and a
        // goal within m_speed is reached exactly.
        int dirX = RandomUtil.clamp(m_goalX - m_x, -m_speed, m_speed);
        int dirY = RandomUtil.clamp(m_goalY - m_y, -m_speed, m_speed);

        m_x += dirX;
        m_y += dirY;
    }

    // -------------------------------------------------------------------------
    private int m_goalX;
    private int m_goalY;
    private int m_deltaAnim;

    /**
     * Aims at the tile centre; + binds tighter than <<, so tile 42 on a 20-wide level gives (2 *
     * 42 + 21) << 16, pixel 105 on each axis.
     */
    private void changeDir0(int tile) {
        int width = m_level.width;
        int gridX = tile % width;
        int gridY = tile / width;

        m_tileIndex = tile;

        m_goalX = gridX * 42 + 21 << 16;
        m_goalY = gridY * 42 + 21 << 16;

        m_deltaAnim = 0;
        // Only STATE_WANDER gets a facing frame, directionOf the tile step plus one; other states
        // show frame 0, and changeDir sets the state first for this reason.
        if (m_state == STATE_WANDER) {
            m_deltaAnim = Sounds.directionOf(gridX - (m_x >> 16) / 42, gridY - (m_y >> 16) / 42);
            m_deltaAnim++;
        }
    }

    @Override
    protected void copyFrom(mojo.Prototype t) {
        // Copies the loaded settings, spawn position and goal from the source; state and timers
        // are left for reset.
        Unit o = (Unit)t;

        m_x = o.m_x;
        m_y = o.m_y;

        m_active = o.m_active;

        color = o.color;
        body_speed = o.body_speed;
        body_aggro_speed = o.body_aggro_speed;
        m_aggroDist = o.m_aggroDist;
        m_aggroTileDist = o.m_aggroTileDist;
        m_patrolTime = o.m_patrolTime;
        m_repathDelay = o.m_repathDelay;
        m_hitLimit = o.m_hitLimit;

        m_dirIndex = o.m_dirIndex;
        m_target = o.m_target;

        super.copyFrom(o);
    }

    // ---

    private boolean pickNextCoord() {
        boolean success;

        int neighbors = 0;

        int px = m_x >> 16;
        int py = m_y >> 16;

        int gridX = px / 42;
        int gridY = py / 42;

        int[] arr = s_dirs;

        for (int index = 0; index < 4; ++index) {
            int dx = LevelBoard.DIRECTIONS[index * 2 + 0];
            int dy = LevelBoard.DIRECTIONS[index * 2 + 1];
            int tile = m_level.scanDiagonal(gridX, gridY, dx, dy);
            if (tile != -1) {
                arr[neighbors++] = tile;
            }
        }

        // With no open direction the goal is left as it is and false returned; no caller reads the
        // result.
        if (neighbors == 0) {
            success = false;
        } else {
            // Avoid going back to the previous tile unless it is the only way
            if (neighbors > 1) {
                for (int i = 0; i < neighbors; ++i) {
                    if (arr[i] == m_lastTileIndex) {
                        // Swap-remove: the last candidate fills the removed slot.
                        arr[i] = arr[neighbors - 1];
                        neighbors--;
                        break;
                    }
                }
            }

            int dst = arr[RandomUtil.randomUpTo(neighbors - 1)];

            // m_tileIndex still holds the tile just reached, which becomes the one to avoid on the
            // next pick.
            m_lastTileIndex = m_tileIndex;

            changeDir0(dst);
            success = true;
        }
        return success;
    }

    public void die() {
        Effect exp = Effect.obtain();
        exp.init(10, m_x, m_y, 3, RandomUtil.randomUpTo(205888), color);

        GameScene s = GameScene.current;
        s.addEntity(exp);

        Sounds.playRandom(102, 4);

        PlayerShip ship = s.hud;
        // multiplier * 100 / 10 equals multiplier * 10, so multiplier 3 scores 30, shown as
        // floating text before the multiplier rises by 10.
        int score = ship.multiplier * 100 / 10;
        s.addScore(score);
        s.createText(score, m_x, m_y);

        ship.addMultiplier(10);
        s.removeEntity(this);
    }

    @Override
    public void checkCatch() {
        // Nothing is drawn unless the scene's range test passes for this position.
        if (GameScene.isInRange(m_x, m_y, 5505024)) {
            int color0 = color;
            // Hit flash: white on the frame of a hit and the next.
            if (isHitRecently())
                color0 = 0xffffffff;
            tween.setFrameIndex(color0);
            GameScene.registerSprite(tween, 1);

            m_anim.setCurrentFrame(m_deltaAnim);
            GameScene.registerSprite(m_anim, 2);

            // The retreat effect loops: it advances each drawn frame and, once it stops playing,
            // restarts with a new random rotation.
            if (m_state == STATE_RETREAT) {
                m_exp.advance();
                if (!m_exp.isPlaying()) {
                    int rotation = RandomUtil.randomInRange(0, 205888);
                    m_exp.setRotationFlip(rotation);
                    m_exp.start(0);
                }
                m_exp.setPosition(m_x, m_y);
                GameScene.registerSprite(m_exp, 3);
            }
        }
    }
}
