/*
 * Runs one level. startLevel tears down any earlier level's entities, picks the LevelBoard and
 * rebuilds the HUD texts and touch regions, and the scene then waits in phase 0 for a tap or key
 * before play. Each update steps the prompt dialog, collisions, floating labels, every pooled
 * entity and the board, and rebuilds HUD text only when a value changes. Pool changes set dirty,
 * and syncEntities recopies the pool into the entities snapshot before each pass. render clears
 * four static sprite buckets, runs checkCatch, draws the board and the bucket chains, then the HUD
 * and the fading prompt panel that state drives. finishLevel records bests and unlocks, pushes the
 * result screen and saves.
 */
package net.brinevio.evac;

public final class GameScene extends mojo.Scene {
    /**
     * Set in both load and activate to the scene that ran them.
     */
    public static GameScene current;
    /**
     * Camera origin in 16.16 fixed point: isInRange adds screenWidth << 16 to it, and render
     * negates it for the draw origin.
     */
    static int offsetX;
    static int offsetY;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * Indexed by prompt style; picks the panel icon image in startPrompt.
     */
    private static final int[] PROMPT_ICONS = {31, 30, 32};
    /**
     * Indexed by prompt style; played by update as each prompt line appears.
     */
    private static final int[] SOUND_IDS = {93, 93, 89};
    private static final int SPRITE_GROUP_COUNT = 4;
    /**
     * Heads of singly linked lists chained through Entity.parent, one per draw group. render
     * clears them each frame and walks group 0 first.
     */
    private static final Entity[] spriteBuckets = new Entity[SPRITE_GROUP_COUNT];
    /**
     * Best score per level, indexed like levels. readState and finishLevel keep totalBest equal to
     * their sum.
     */
    public int[] levelBest;
    public int totalBest;
    /**
     * Bit i set means level i has been completed. The shift is on a long, so level indexes wrap
     * after 64.
     */
    public long unlockMask;
    public LevelBoard[] levels;
    LevelBoard level;
    int levelIndex;
    private IndexedPool entityPool;
    /**
     * Set by every pool change. syncEntities recopies the pool only while this is set.
     */
    private boolean dirty;
    private int entityCount;
    /**
     * Copy of the pool in pool order, grown when too small. Only the first entityCount slots
     * belong to the current copy.
     */
    private Actor2[] entities;
    private SpatialGrid entityList;
    /**
     * 0: updates are skipped and input can only start play. 1: updates run and steering input
     * reaches hud.
     */
    private int phase;
    private mojo.Image titleText;
    private mojo.Image warningText;
    private mojo.Font hudRoot;
    private mojo.Image fontLarge;
    private mojo.TextImage scoreText;
    private mojo.TextImage multiplierText;
    private int lastMultiplier;
    private mojo.TextImage levelTextA;
    private mojo.TextImage levelTextB;
    private mojo.TextImage auraText;
    private mojo.TextImage ghostText;
    private mojo.TextImage shockText;
    /**
     * Values last rendered into the cached texts; -1 forces the next update call to rebuild the
     * text even for 0.
     */
    private int lastLevel;
    private int lastAura;
    private int lastGhost;
    private int lastShock;
    PlayerShip hud = new PlayerShip();
    private FadingSprite tapLabel;
    private FadingSprite pressLabel;
    private FadingSprite labelPool;
    private FadingSprite bannerText;
    private LevelEndScreen resultEvent = new LevelEndScreen();
    int levelScore;
    // Touch region pressed and not yet released
    private int pendingTouch;
    static int screenWidth;
    static int screenHeight;

    static int frameCounter;

    // Floating labels currently on screen
    private int labelCount;
    /**
     * At most 8 floating labels; addLabel drops new ones once all slots are taken.
     */
    private final FadingSprite[] activeSprites = new FadingSprite[8];

    @Override
    public final void load(mojo.DataReader reader) {
        current = this;
        // The stream holds a level count followed by that many LevelBoard objects, each tagged
        // with its position.
        int count = reader.readInt();
        levels = new LevelBoard[count];
        for (int i = 0; i < count; i++) {
            LevelBoard entry = (LevelBoard) reader.readObject();
            entry.index = i;
            levels[i] = entry;
        }
        // readState fills this array, so it needs load to have run first.
        levelBest = new int[count];
        PlayerShip.calibrateScreen();
    }

    public final void addEntity(Actor2 entity) {
        // poolHandle holds the pool handle for the entity. 0 means not pooled: removeEntity sets it to
        // 0 and update skips such entities.
        entity.poolHandle = entityPool.add(entity);
        initEntity(entity);
    }

    public final void addEntityAfter(Actor2 entity, Actor2 after) {
        // after must still be pooled, because its poolHandle picks the insert position.
        entity.poolHandle = entityPool.insertBefore(after.poolHandle, entity);
        initEntity(entity);
    }

    /**
     * Shared tail of both inserts, run after the pool handle is assigned. It marks the snapshot
     * stale, then resets, resumes and updates bounds before the grid insert.
     */
    private void initEntity(Actor2 entity) {
        dirty = true;
        entity.reset();
        entity.resume();
        entity.updateBounds();
        entityList.insert(entity);
    }

    /**
     * The entity is unlinked from the pool and grid before recycle. Its poolHandle is zeroed so an
     * update pass already holding it in its snapshot skips it.
     */
    public final void removeEntity(Actor2 entity) {
        dirty = true;
        entityPool.remove(entity.poolHandle);
        entity.poolHandle = 0;
        entity.pause();
        entity.onRemove();
        entityList.remove(entity);
        entity.recycle();
    }

    /**
     * Reallocates only when the pool outgrows the array, so the array never shrinks. Slots past
     * count may still hold references from earlier copies.
     */
    private void syncEntities() {
        if (dirty) {
            int count = entityPool.count();
            if (entities.length < count) {
                entities = new Actor2[count];
            }
            entityPool.copyTo(entities, 0, count);
            entityCount = count;
        }
    }

    @Override
    public final void activate() {
        current = this;
        // Shown after startLevel or from the pause menu: play waits for a tap or key.
        resume();
    }

    @Override
    public final void deactivate() {
    }

    @Override
    public final void suspend() {
        // Pauses every entity and the board and stops three sounds by id; resume undoes the
        // pauses.
        syncEntities();
        int count = entityCount;
        Actor2[] items = entities;
        for (int i = 0; i < count; i++) {
            items[i].pause();
        }
        level.pause();
        Sounds.stop(87);
        Sounds.stop(101);
        Sounds.stop(86);
    }

    @Override
    public final void resume() {
        syncEntities();
        int count = entityCount;
        Actor2[] items = entities;
        for (int i = 0; i < count; i++) {
            items[i].resume();
        }
        level.resume();
        // Always drops back to phase 0. Only with no prompt open does it add full-screen region 2
        // at the front and show the tap or press label, chosen by sfxEnabled.
        phase = 0;
        if (state == 0) {
            touchRegions.insertFirst(2, 0, 0, screenWidth, screenHeight);
            addLabel(EvacGame.sfxEnabled ? tapLabel : pressLabel);
        }
    }

    @Override
    protected final void onBack() {
        // With a prompt open, back closes it at once and starts play. Otherwise it pauses, which
        // does nothing in phase 0.
        if (state != 0) {
            state = 0;
            beginPlay();
        } else {
            pauseGame();
        }
    }

    @Override
    public final void keyPressed(int key) {
        if (state != 0) {
            // While a prompt is open only key 7 acts, starting the panel fade-out (state 4).
            if (key == 7) {
                state = 4;
            }
        } else if (phase == 0) {
            // In phase 0, any key except 1 and 2 acts like a tap on region 2 and starts play.
            if (key != 2 && key != 1) {
                handleAction(2);
            }
        } else if (phase == 1) {
            hud.pressSteer(key);
        }
    }

    @Override
    public final void keyReleased(int key) {
        super.keyReleased(key);
        if (phase == 1) {
            hud.releaseSteer(key);
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        int region = touchRegions.findAt(x, y);
        // A press inside a region is held until release. With sfxEnabled, holding region 1 arms
        // touchTimeoutFrame 30 frames ahead, where update calls hud.startCalibration.
        if (region != -1) {
            pendingTouch = region;
            if (EvacGame.sfxEnabled && region == 1) {
                GameScene.touchTimeoutFrame = GameScene.frameCounter + 30;
            }
        } else if (EvacGame.sfxEnabled && phase == 1) {
            hud.onTouchDown(x, y);
        }
    }

    @Override
    public final void pointerDragged(int x, int y) {
        if (EvacGame.sfxEnabled) {
            if (pendingTouch == 1) {
                // Dragging off region 1 disarms the hold timer with -1, which the incremented
                // frameCounter does not reach.
                if (touchRegions.findAt(x, y) != 1) {
                    GameScene.touchTimeoutFrame = -1;
                }
            } else if (phase == 1) {
                hud.onTouchMove(x, y);
            }
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        int region = touchRegions.findAt(x, y);
        // A region acts only when release lands in the region that was pressed. For example, press
        // 3 then release 3 runs handleAction(3); press 3 then release outside gives -1 against 3,
        // and nothing fires.
        if (region == pendingTouch) {
            pendingTouch = 0;
            handleAction(region);
        } else {
            pendingTouch = 0;
            if (EvacGame.sfxEnabled && phase == 1) {
                hud.releaseAll();
            }
        }
    }

    @Override
    public final void analogMoved(int x, int y) {
        if (phase == 1) {
            hud.applySteerVector(x, y);
        }
    }

    public final void writeState(ByteStream stream) {
        // Field order here must match readState: aim point, unlock mask, then the best scores.
        stream.writeInt(PlayerShip.aimX);
        stream.writeInt(PlayerShip.aimY);
        stream.writeLong(unlockMask);
        stream.writeInts(levelBest);
    }

    public final void readState(ByteStream stream) {
        PlayerShip.setAimPoint(stream.readInt(), stream.readInt());
        // Saves from store version 1 or earlier held a count of completed levels instead of a
        // mask. A count n becomes the low n bits set, for example 3 gives (1 << 3) - 1 = 0b111.
        if (EvacGame.dataStore.version <= 1) {
            unlockMask = (1L << stream.readInt()) - 1;
        } else {
            unlockMask = stream.readLong();
        }
        // Only count entries are read, so any later slots keep their current values. totalBest is
        // then rebuilt from the array.
        int count = stream.readInt();
        stream.readInts(levelBest, 0, count);
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += levelBest[i];
        }
        totalBest = sum;
    }

    public final void resetScores() {
        totalBest = 0;
        unlockMask = 0;
        for (int i = 0; i < levelBest.length; i++) {
            levelBest[i] = 0;
        }
    }

    public final void startLevel(int index) {
        levelScore = 0;
        levelIndex = index;
        GameScene.frameCounter = 0;
        dirty = true;
        // The first start creates the pool, snapshot and grid. Later starts tear down each old
        // entity the way removeEntity does, then clear the pool in one step instead of by handle.
        if (entityPool == null) {
            entityPool = new IndexedPool(256);
            entities = new Actor2[256];
            entityList = new SpatialGrid();
        } else {
            syncEntities();
            int count = entityCount;
            Actor2[] items = entities;
            for (int i = 0; i < count; i++) {
                Actor2 entity = items[i];
                entity.poolHandle = 0;
                entity.pause();
                entity.onRemove();
                entityList.remove(entity);
                entity.recycle();
            }
            dirty = true;
            entityPool.clear();
            // The whole array is nulled, not just the first count slots, since stale references
            // may sit past the count.
            for (int i = 0; i < entities.length; i++) {
                entities[i] = null;
            }
        }
        level = levels[levelIndex];
        // The label pool and banner are created once and reused across levels.
        if (labelPool == null) {
            labelPool = new FadingSprite(mojo.Font.get(0));
            bannerText = new FadingSprite(MainMenu.labelFont);
        }
        labelCount = 0;
        bannerText.paused = true;
        bannerText.onReset();
        titleText = Resources.getImage(28);
        warningText = Resources.getImage(4);
        fontLarge = Resources.getImage(2);
        hudRoot = mojo.Font.get(4);
        scoreText = hudRoot.createText();
        // Seven dashes, matching the width addScore pads the score to.
        scoreText.setText("-------", 0);
        mojo.Font font = mojo.Font.get(1);
        ghostText = font.createText();
        ghostText.setColor(0xfffb00fb);
        // Setting each last value to -1 before its update call makes the first text get built even
        // for 0.
        lastGhost = -1;
        updateGhostLabel(0);
        auraText = font.createText();
        auraText.setColor(0xfffe0065);
        lastAura = -1;
        updateAuraLabel(0);
        shockText = font.createText();
        shockText.setColor(0xff00ffff);
        lastShock = -1;
        updateShockLabel(0);
        levelTextA = hudRoot.createText();
        levelTextA.setColor(0xffff00ff);
        levelTextB = hudRoot.createText();
        levelTextB.setColor(0xffff00ff);
        lastLevel = -1;
        multiplierText = mojo.Font.get(0).createText();
        lastMultiplier = -1;
        // 10 stands for 1.0x; see updateMultiplierLabel.
        updateMultiplierLabel(10);
        // Both continue labels are built once and start paused; resume shows one of them through
        // addLabel.
        if (tapLabel == null) {
            textBuffer.clear();
            textBuffer.append("TAP TO CONTINUE");
            tapLabel = new FadingSprite(MainMenu.labelFont);
            tapLabel.init(textBuffer, 0xffffffff, 0, 0, 0x7fffffff, 16);
            tapLabel.flashMask = 16;
            tapLabel.paused = true;
            textBuffer.clear();
            textBuffer.append("PRESS ANY BUTTON\nTO CONTINUE");
            pressLabel = new FadingSprite(MainMenu.labelFont);
            pressLabel.init(textBuffer, 0xffffffff, 0, 0, 0x7fffffff, 16);
            pressLabel.flashMask = 16;
            pressLabel.paused = true;
        }
        // state 0 means no prompt is open. deadline 0x7fffffff means no prompt is pending, which
        // openPrompt and the warning test in render both check.
        state = 0;
        deadline = 0x7fffffff;
        if (promptLabel == null) {
            promptFont = MainMenu.textFont;
            promptLabel = promptFont.createText();
        }
        panelFrame = Resources.getImage(3);
        // layoutHud reads fontLarge, the two continue labels and bannerText, so it must run after
        // they are set.
        layoutHud();
        pendingTouch = 0;
        level.reset();
        updateLevelLabel(hud.lives);
        // Disarms the hold timer; frameCounter was restarted at 0 above.
        GameScene.touchTimeoutFrame = -1;
        hud.resetState();
    }

    private void layoutHud() {
        screenWidth = mojo.Application.width;
        screenHeight = mojo.Application.height;
        // 16.16 scale that stretches fontLarge across the screen width. For example, a 480 px
        // image on a 960 px screen gives 131072, which is 2.0.
        int scale = screenWidth * 65536 / fontLarge.getWidth();
        clipCache.setScale(scale, 65536);
        tapLabel.x = screenWidth / 2;
        tapLabel.y = screenHeight / 2;
        pressLabel.x = screenWidth / 2;
        pressLabel.y = screenHeight / 2;
        bannerText.x = screenWidth / 2;
        bannerText.y = screenHeight - 60;
        // Region 1 is the top-left 160 px square, which handleAction treats as pause. Region 3 is
        // the bottom-right square, which opens a pending prompt.
        touchRegions.putById(1, 0, 0, 160, 160);
        touchRegions.putById(3, screenWidth - 160, screenHeight - 160, 160, 160);
        touchRegions.updateById(2, 0, 0, screenWidth, screenHeight);
        touchRegions.updateById(4, 0, 0, screenWidth, screenHeight);
        hud.resetCamera();
    }

    @Override
    public final void sizeChanged(int width, int height) {
        mojo.Platform.refresh();
        layoutHud();
    }

    private void updateAuraLabel(int value) {
        if (lastAura != value) {
            lastAura = value;
            textBuffer.clear();
            mojo.NumberFormat.appendInt(textBuffer, value);
            textBuffer.appendChar('\n');
            textBuffer.append("AURA");
            auraText.setTextFrom(textBuffer, 0);
        }
    }

    private void updateShockLabel(int value) {
        if (lastShock != value) {
            lastShock = value;
            textBuffer.clear();
            mojo.NumberFormat.appendInt(textBuffer, value);
            textBuffer.appendChar('\n');
            textBuffer.append("SHOCK");
            shockText.setTextFrom(textBuffer, 0);
        }
    }

    private void updateGhostLabel(int value) {
        if (lastGhost != value) {
            lastGhost = value;
            textBuffer.clear();
            mojo.NumberFormat.appendInt(textBuffer, value);
            textBuffer.appendChar('\n');
            textBuffer.append("GHOST");
            ghostText.setTextFrom(textBuffer, 0);
        }
    }

    private void updateMultiplierLabel(int value) {
        if (lastMultiplier != value) {
            lastMultiplier = value;
            textBuffer.clear();
            mojo.NumberFormat.appendInt(textBuffer, value);
            // Insert a decimal point before the last digit
            int length = textBuffer.length();
            // For example, 15 gives "15", then "1" + "." + "5" + "x" = "1.5x". A single digit such
            // as 5 gives ".5x".
            char lastChar = textBuffer.charAt(length - 1);
            textBuffer.setLength(length - 1);
            textBuffer.appendChar('.');
            textBuffer.appendChar(lastChar);
            textBuffer.appendChar('x');
            multiplierText.setTextFrom(textBuffer, 0);
        }
    }

    private void updateLevelLabel(int value) {
        if (lastLevel != value) {
            lastLevel = value;
            // The value is shown as a row of '=' characters
            textBuffer.clear();
            textBuffer.append("=====");
            // For example, 3 gives "===" for levelTextA and "====" for levelTextB; render swaps in
            // B on blink frames during aura.
            textBuffer.setLength(value);
            levelTextA.setTextFrom(textBuffer, 0);
            textBuffer.setLength(value + 1);
            levelTextB.setTextFrom(textBuffer, 0);
        }
    }

    /**
     * Region ids double as actions: 1 pauses, 2 starts play and drops the full-screen tap region,
     * 3 opens a pending prompt, and 4 closes the prompt but is ignored for 30 ticks after
     * promptStart.
     */
    private void handleAction(int action) {
        switch (action) {
            case 1:
                pauseGame();
                break;
            case 2:
                phase = 1;
                tapLabel.onReset();
                pressLabel.onReset();
                touchRegions.removeById(2);
                break;
            case 3:
                openPrompt();
                break;
            case 4:
                if (EvacGame.ticks - promptStart > 30) {
                    state = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the last prompt line or when back closes a prompt. It clears steering and removes
     * the prompt's full-screen region.
     */
    private void beginPlay() {
        phase = 1;
        hud.resetSteer();

        touchRegions.removeById(4);
    }

    @Override
    public final void update() {
        // state 1 means the next line is due. The line is shown with a fade-in (state 3), or after
        // the last line the prompt closes and play begins.
        if (state == 1) {
            if (promptIndex >= promptLines.length) {
                state = 0;
                beginPlay();
            } else {
                String text = promptFont.wrap(536, promptLines[promptIndex]);
                promptLabel.setText(text, 16);
                stateStart = EvacGame.ticks;
                state = 3;
                promptIndex++;
                // Line sounds are limited to one per 20 ticks. openPrompt backdates
                // lastPromptSound by 100, so the first line always sounds.
                if (EvacGame.ticks - lastPromptSound > 20) {
                    lastPromptSound = EvacGame.ticks;
                    Sounds.playRandom(SOUND_IDS[promptStyle], 4);
                }
            }
        }
        // Nothing below runs in phase 0, so frameCounter, labels and entities freeze while
        // waiting, paused or inside a prompt.
        if (phase != 0) {
            // The pre-increment makes the hold timer fire on the frame frameCounter reaches
            // touchTimeoutFrame.
            if (++GameScene.frameCounter == GameScene.touchTimeoutFrame) {
                pendingTouch = 0;
                hud.startCalibration();
            }
            entityList.collidePairs();
            // Update floating labels, keeping the ones still shown and recycling the rest
            int labels = labelCount;
            int readIndex = 0;
            int writeIndex = 0;
            // Compacts in place with survivors kept in order. For example, labels [a, b, c] with b
            // expired become [a, c] and labelCount 2.
            while (readIndex < labels) {
                FadingSprite sprite = activeSprites[readIndex];
                sprite.onUpdate();
                if (sprite.isActive()) {
                    activeSprites[writeIndex++] = sprite;
                } else {
                    sprite.recycle();
                }
                readIndex++;
            }

            labelCount = writeIndex;
            if (bannerText.isActive()) {
                bannerText.onUpdate();
            }
            // The snapshot is taken after collisions, so entities added during collidePairs update
            // this same frame.
            syncEntities();
            int count = entityCount;
            Actor2[] items = entities;
            for (int i = 0; i < count; i++) {
                Actor2 entity = items[i];
                // Entities removed earlier in this loop stay in the snapshot with poolHandle 0 and must
                // not update.
                if (entity.poolHandle != 0) {
                    entity.onUpdate();
                }
            }
            level.onUpdate();
            updateLevelLabel(hud.lives);
            updateAuraLabel(hud.auraCount());
            updateGhostLabel(hud.ghostCount());
            updateShockLabel(hud.shockCount());
            updateMultiplierLabel(hud.multiplier);
        }
    }

    public final void fail() {
        finishLevel(false);
    }

    public final void complete() {
        finishLevel(true);
    }

    private void finishLevel(boolean won) {
        int nextIndex = -1;
        // A win sets this level's unlock bit and offers the next level, unless this was the last
        // level (nextLevel stays -1).
        if (won) {
            unlockMask |= 1L << levelIndex;
            if (levelIndex + 1 < levels.length) {
                nextIndex = levelIndex + 1;
            }
        }
        boolean newBest;
        if (levelScore > levelBest[levelIndex]) {
            newBest = true;
        } else {
            newBest = false;
        }
        if (newBest) {
            // totalBest grows by the improvement only; for example, a best of 300 and a score of
            // 450 add 150.
            totalBest += levelScore - levelBest[levelIndex];
            levelBest[levelIndex] = levelScore;
        }
        // The total is submitted even when there is no new best.
        ScoreBoard.submitScore(0, totalBest);
        resultEvent.backScene = backScene;
        resultEvent.nextLevel = nextIndex;
        resultEvent.won = won;
        resultEvent.newBest = newBest;
        // The result screen is activated before it is pushed. The save afterwards writes the
        // updated mask and bests.
        resultEvent.activate();
        EvacGame.instance.pushScreen(resultEvent);
        EvacGame.saveState();
    }

    public final void addScore(int delta) {
        levelScore += delta;
        textBuffer.clear();
        // Padded to 7 with '-', the same width as the placeholder set in startLevel.
        textBuffer.appendPadded(levelScore, '-', 7);
        scoreText.setTextFrom(textBuffer, 0);
    }

    /**
     * Tests whether a box of half-size radius around (x, y) overlaps the visible area, all in the
     * same 16.16 units as offsetX.
     */
    public static boolean isInRange(int x, int y, int radius) {
        int ox = GameScene.offsetX;
        int oy = GameScene.offsetY;
        int right = (screenWidth << 16) + ox;
        int bottom = (screenHeight << 16) + oy;
        return x - radius <= right && x + radius >= ox && y - radius <= bottom && y + radius >= oy;
    }

    @Override
    public final void render() {
        // The chains are rebuilt every frame, so their heads are cleared before checkCatch and the
        // board draw.
        for (int i = 0; i < SPRITE_GROUP_COUNT; i++) {
            spriteBuckets[i] = null;
        }
        level.renderOverlays();
        syncEntities();
        int last = entityCount - 1;
        for (int i = last; i >= 0; i--) {
            entities[i].checkCatch();
        }
        // The board and bucket sprites draw in world space shifted by the camera. Everything after
        // resetOrigin draws in screen space.
        mojo.GlState.setOrigin(-GameScene.offsetX, -GameScene.offsetY);
        level.drawBoard();
        for (int i = 0; i < SPRITE_GROUP_COUNT; i++) {
            for (Entity sprite = spriteBuckets[i]; sprite != null; sprite = sprite.parent) {
                sprite.onUpdate();
            }
        }
        mojo.GlState.resetOrigin();
        int labels = labelCount;
        for (int i = 0; i < labels; i++) {
            activeSprites[i].draw();
        }
        if (bannerText.isActive()) {
            bannerText.draw();
        }
        int blink;
        // Bit 3 of frameCounter flips every 8 frames: frames 0-7 give blink 1, and frames 8-15
        // give 0.
        if ((GameScene.frameCounter & 8) == 0) {
            blink = 1;
        } else {
            blink = 0;
        }
        fontLarge.draw(clipCache);
        int y;
        // Without hasShield the title image takes the left of the top row. The running y value is
        // the x position of the next counter.
        if (!EvacGame.hasShield) {
            titleText.draw(10, 10, 5);
            y = titleText.getWidth() + 16 + 10;
        } else {
            y = 10;
        }
        // Aura and ghost flash while at 5 or below, and shock while at 1. Each shown aura or ghost
        // counter pushes the next one right by its width plus 16.
        if (lastAura > 0) {
            if (blink != 0 || lastAura > 5) {
                auraText.draw(y, 4, 5);
            }
            y += auraText.getWidth() + 16;
        }

        if (lastGhost > 0) {
            if (blink != 0 || lastGhost > 5) {
                ghostText.draw(y, 4, 5);
            }
            y += ghostText.getWidth() + 16;
        }

        if (lastShock > 0 && (blink != 0 || lastShock > 1)) {
            shockText.draw(y, 4, 5);
        }
        multiplierText.draw(screenWidth / 2, 4, 20);
        int x = screenWidth - 10 - scoreText.getWidth();
        mojo.TextImage levelText = this.levelTextA;
        if (hud.hasAura() && blink != 0) {
            levelText = levelTextB;
        }
        levelText.draw(x, 4, 5);
        scoreText.draw(x, 18, 5);
        if (EvacGame.sfxEnabled) {
            hud.drawTouchControls();
        }
        // The warning shows once a pending prompt's deadline has passed. It blinks for the first
        // 50 frames and then stays lit.
        if (!EvacGame.hasShield && GameScene.frameCounter > deadline && (GameScene.frameCounter - deadline > 50 || blink != 0)) {
            warningText.draw(screenWidth - 4, screenHeight - 4, 10);
        }
        // state 3 fades the panel in over 8 ticks and then holds in state 2. State 4 fades out
        // over 8 ticks and then sets 1 so update shows the next line. State 1 draws no panel.
        if (state != 0) {
            int alpha = 255;
            int elapsed = EvacGame.ticks - stateStart;
            switch (state) {
                case 1:
                    return;
                case 3:
                    alpha = RandomUtil.lerp(0, 255, elapsed, 8);
                    if (elapsed >= 8) {
                        stateStart = EvacGame.ticks;
                        state = 2;
                    }
                    break;
                case 4:
                    alpha = RandomUtil.lerp(255, 0, elapsed, 8);
                    if (elapsed >= 8) {
                        stateStart = EvacGame.ticks;
                        state = 1;
                        return;
                    }
                    break;
                default:
                    break;
            }
            mojo.Image panelFrame = this.panelFrame;
            int textHeight = promptLabel.getHeight();
            // The panel is at least 280 tall, and taller text scales it. For example, 420 px text
            // gives scale 98304 (1.5), doubled to 3.0 in the matrix with a fixed 2.0 width.
            int boxSize = Math.max(textHeight, 280);
            int cx = screenWidth / 2;
            int cy = screenHeight / 2 - 10;
            int scale = boxSize * 65536 / 280;
            int textX = cx - panelFrame.getWidth() * 2 / 2;
            int panelY = cy - (scale * 2 * panelFrame.getHeight() >> 16) / 2;
            int tint = mojo.Colors.fromGrayAlpha(alpha, alpha);
            panelMatrix.setScale(131072, scale * 2);
            panelFrame.setColor(tint);
            panelFrame.drawTransformed(cx, cy, 48, panelMatrix);
            int titleY = cy - textHeight / 2;
            promptLabel.setColor(tint);
            promptLabel.draw(textX + 260 + 268, titleY, 20);
            panelIcon.setColor(tint);
            panelIcon.draw(textX - 4, panelY - 4, 5);
        }
    }

    // Prompt and dialog state
    private int state;
    /**
     * Tick at which the current panel fade began.
     */
    private int stateStart;
    /**
     * Frame at which startPrompt left a prompt pending, or 0x7fffffff when none is pending.
     */
    private int deadline;
    static int touchTimeoutFrame;
    private int promptStart;
    private int lastPromptSound;
    private int promptIndex;
    private int promptStyle;
    private mojo.Font promptFont;
    private String[] promptLines;
    /**
     * Holds the HUD backdrop scale set by layoutHud.
     */
    private Canvas clipCache = new Canvas();
    private mojo.TextImage promptLabel;
    private mojo.Image panelFrame;
    /**
     * Transform reused each frame for the prompt panel.
     */
    private Canvas panelMatrix = new Canvas();
    private mojo.Image panelIcon;
    // Touch regions, looked up by id
    private RectList touchRegions = new RectList(8);

    private void pauseGame() {
        // Ignored in phase 0, so the pause menu is never pushed while waiting or inside a prompt.
        if (phase != 0) {
            phase = 0;
            Sounds.playNext();
            EvacGame.instance.pushScreen(PauseMenu.instance);
        }
    }

    public final FadingSprite createText(int value, int x, int y) {
        return createTextAt(value, x, y, 5);
    }

    public final FadingSprite createTextAt(int value, int x, int y, int align) {
        // Labels come from labelPool and return through recycle in update once inactive. With
        // eight already shown, addLabel drops the label, but it is still returned.
        FadingSprite sprite = (FadingSprite) labelPool.allocate();
        textBuffer.clear();
        mojo.NumberFormat.appendInt(textBuffer, value);
        sprite.init(textBuffer, 0xffffff, x, y, align, 0);
        addLabel(sprite);
        return sprite;
    }

    private mojo.Utf8Codec textBuffer = new mojo.Utf8Codec(32);

    public final void showMessage(String text, int duration) {
        textBuffer.clear();
        textBuffer.append(text);
        drawBanner(textBuffer, duration);
    }

    public final void drawBanner(mojo.Utf8Codec text, int duration) {
        // A banner already showing is kept; the new text is dropped, not queued.
        if (!bannerText.isActive()) {
            bannerText.init(text, 0xffffff, screenWidth / 2, screenHeight - 60, duration, 0);
            bannerText.reset();
        }
    }

    public final void resetBanner() {
        bannerText.onReset();
    }

    private void addLabel(FadingSprite sprite) {
        if (labelCount != 8) {
            sprite.reset();
            activeSprites[labelCount++] = sprite;
        }
    }

    /**
     * Each prompt index opens at most once per level, tracked as a bit in level.promptsShown, and
     * only with hasShield or device feature 4. Otherwise the deadline starts now, which enables
     * the warning and lets region 3 open the prompt later.
     */
    public final void startPrompt(int index, int style, String[] lines) {
        panelIcon = Resources.getImage(PROMPT_ICONS[style]);
        promptStyle = style;
        promptLines = lines;
        promptIndex = 0;
        promptStart = EvacGame.ticks;
        // 1 << index is an int shift, so index values wrap every 32.
        if ((EvacGame.hasShield || mojo.Platform.hasFeature(4)) && (level.promptsShown & 1 << index) == 0) {
            level.promptsShown |= 1 << index;
            deadline = GameScene.frameCounter;
            openPrompt();
        } else {
            deadline = GameScene.frameCounter;
            // Sound 107 is skipped while frameCounter is still 0, before the first play update.
            if (GameScene.frameCounter > 0) {
                Sounds.play(107);
            }
        }
    }

    private void openPrompt() {
        // Does nothing unless startPrompt set a deadline, so region 3 is inert until then. Opening
        // resets deadline to the maximum, which also hides the warning.
        if (deadline != 0x7fffffff) {
            phase = 0;
            deadline = 0x7fffffff;
            state = 1;
            promptStart = EvacGame.ticks;
            lastPromptSound = EvacGame.ticks - 100;
            touchRegions.add(4, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Each new entity goes on the front of its bucket's list, so render walks a bucket newest
     * first.
     */
    public static void registerSprite(Entity entity, int bucket) {
        entity.parent = spriteBuckets[bucket];
        spriteBuckets[bucket] = entity;
    }
}
