/*
 * Keeps one level's grid of 42-pixel cells and the entities placed on it. load reads the level
 * description, and reset must follow it: reset marks cells with tile code 0 as blocked (flag bit
 * 1), puts a collectible piece on each positive-coded cell that has a TileDef, clones the entity
 * templates, fills the static sprite batches by entity type, hands the flags to the shared path
 * finder and adds the entities to GameScene.current. During play, the occupant methods set and
 * clear flag bit 2, and the scan methods walk a row or column until they meet any nonzero flag.
 * collectPiece counts pieces down and adds the held-back exit when the last one is taken. The
 * batches, background texture, camera and path finder are static, so all boards share them and
 * each reset rebuilds them.
 */
package net.brinevio.evac;

public final class LevelBoard extends Actor2 {
    private static mojo.Image currentTexture;

    private static GridPathFinder gridMap;

    /**
     * Four unit steps stored as flat (dx, dy) pairs, read two entries at a time.
     */
    public static final int[] DIRECTIONS = {-1, 0, 1, 0, 0, -1, 0, 1};

    /**
     * One sprite per collectible piece, found through the slot numbers kept in pieceIds; reset
     * re-allocates it for each level.
     */
    private static SpriteBatch pieceSlots;
    private static SpriteBatch switchPool;
    private static SpriteBatch doorPool;
    private static SpriteBatch portalPool;

    /**
     * Keys are added in reset, and each Pickup keeps its own slot in this batch.
     */
    static SpriteBatch keyPool;

    static SpriteBatch enemyPool;

    /**
     * Frame id of the loaded background texture, -1 until one is loaded; later resets reload it
     * only when the frame differs.
     */
    private static int currentBackground;

    /**
     * Scaled in reset so the background texture covers the whole board in pixels.
     */
    private static Canvas camera;

    private LevelData levelData;

    private EntityList levelInfo;

    /**
     * One code per cell in row-major order, the same array as levelData.tileCodes: 0 is a blocked
     * cell, 1 to 7 pick a TileDef for a piece, and a negative byte gives an open cell with no
     * piece.
     */
    private byte[] tileCodes;

    /**
     * Per-cell bits: 1 is blocked (from tile code 0) and 2 is occupied; the scan methods stop at
     * any nonzero value.
     */
    private byte[] cellFlags;
    private Actor[] entities;

    private Actor[] occupants;

    /**
     * Slot in pieceSlots for each cell's piece, or -1 when the cell has none or it was collected.
     */
    private short[] pieceIds;

    private int remainingPieces;

    /**
     * Gives type-38 entities sequential sceneId values in entity order, starting again from 0 on
     * each reset.
     */
    private int nextEntityIndex;

    /**
     * Exit entity held back in reset while pieces remain; collectPiece adds it to the scene.
     */
    private Actor exitEntity;

    /**
     * Incremented for each collected piece so that sounds 110 and 111 alternate.
     */
    private int soundToggle;

    private mojo.Sound ambientSound;

    /**
     * Last state applied to ambientSound, so onUpdate calls play or stop only when it changes.
     */
    private boolean warningOn;

    int index;

    StoryScreen story;

    public int width;

    public int height;

    int promptsShown;

    /**
     * Frame count at which the warning began; the sound runs while fewer than 180 frames have
     * passed since then.
     */
    int warningStart;

    /**
     * Eight entries indexed by TileDef.id; a null entry means cells with that code get no piece.
     */
    private TileDef[] tileDefs;

    static {
        pieceSlots = new SpriteBatch();
        switchPool = new SpriteBatch();
        doorPool = new SpriteBatch();
        portalPool = new SpriteBatch();
        keyPool = new SpriteBatch();
        enemyPool = new SpriteBatch();
        currentBackground = -1;
        camera = new Canvas();
    }

    @Override
    public final void load(mojo.DataReader reader) {
        this.levelData = (LevelData) reader.readObject();
        this.levelInfo = (EntityList) reader.readObject();
        // Only the value 1 means a story follows; any other value leaves story as it was.
        if (reader.readInt() == 1) {
            this.story = (StoryScreen) reader.readObject();
        }
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            TileDef tileDef = new TileDef();
            tileDef.read(reader);
            // Ids must lie in 0 to 7 to fit the array, and a repeated id replaces the earlier
            // definition.
            this.tileDefs[tileDef.id] = tileDef;
        }
        this.width = this.levelData.width;
        this.height = this.levelData.height;
        this.tileCodes = this.levelData.tileCodes;
    }

    public LevelBoard() {
        this.tileDefs = new TileDef[8];
    }

    /**
     * Row-major with no bounds check: with width 10, cell (3, 2) is 2 * 10 + 3 = 23.
     */
    public final int indexOf(int x, int y) {
        return (y * this.width) + x;
    }

    public final boolean hasAnyFlag(int index, int flags) {
        return (this.cellFlags[index] & flags) != 0;
    }

    public final boolean hasFlag(int x, int y, int flag) {
        return (this.cellFlags[(y * this.width) + x] & flag) != 0;
    }

    public final void markCell(int x, int y, int flag) {
        int i = (y * this.width) + x;
        this.cellFlags[i] |= flag;
    }

    public final void setFlags(int index, int flags) {
        this.cellFlags[index] |= flags;
    }

    public final void clearFlags(int index, int flags) {
        // flags ^ -1 is the bitwise complement, so only the given bits are cleared; passing 2
        // leaves bit 1 (blocked) set.
        this.cellFlags[index] &= flags ^ -1;
    }

    public final Actor2 getOccupant(int x, int y) {
        return this.occupants[(y * this.width) + x];
    }

    public final void setOccupant(int x, int y, Actor actor) {
        int i = (y * this.width) + x;
        this.occupants[i] = actor;
        this.cellFlags[i] |= 2;
    }

    public final void setOccupantAt(int index, Actor actor) {
        this.occupants[index] = actor;
        this.cellFlags[index] |= 2;
    }

    public final void clearOccupant(int index) {
        this.occupants[index] = null;
        // -3 is the complement of 2, so this drops the occupied bit and keeps the blocked bit.
        this.cellFlags[index] &= -3;
    }

    /**
     * Returns false when the cell has no piece, so a second call on the same cell neither counts
     * nor plays anything.
     */
    public final boolean collectPiece(int x, int y) {
        int i = (this.width * y) + x;
        short slot = this.pieceIds[i];
        if (slot == -1) {
            return false;
        }
        int value = pieceSlots.getValue(slot);
        this.pieceIds[i] = -1;
        pieceSlots.remove(slot);
        pieceSlots.flush();
        Effect effect = Effect.obtain();
        // The effect is placed at the cell centre in 16.16 fixed point, because + binds tighter
        // than <<: x = 2 gives (84 + 21) << 16. It carries the piece's stored color value.
        effect.init(5, (x * 42) + 21 << 16, (y * 42) + 21 << 16, 1, RandomUtil.randomInRange(0, 205888), value);
        GameScene.current.addEntity(effect);
        Sounds.play(this.soundToggle++ % 2 + 110);
        this.remainingPieces--;
        // remainingPieces reaches 0 only once per reset, so the exit is added once.
        if (this.remainingPieces == 0) {
            GameScene.current.addEntity(this.exitEntity);
            GameScene.current.showMessage("EXIT OPEN", 80);
        }
        return true;
    }

    /**
     * Walks from (x, y) by (dx, dy) and returns the index of the last free cell before the first
     * flagged one, or -1 if the neighbouring cell is flagged. With width 10, start (1, 1), step
     * (1, 0), cells 12 and 13 free and 14 flagged, it returns 13. It relies on a flagged cell
     * ahead, such as a blocked border, to stop.
     */
    public final int scanToFlagged(int x, int y, int dx, int dy) {
        int i = (this.width * y) + x;
        int step = (this.width * dy) + dx;
        byte[] flags = this.cellFlags;
        if (flags[i + step] != 0) {
            return -1;
        }
        int cell = i + step;
        while (flags[cell + step] == 0) {
            cell += step;
        }
        return cell;
    }

    /**
     * Returns true if there are no obstacles between two points
     * that lie on the same row or column.
     */
    public final boolean hasClearPath(int x, int y, int dx, int dy) {
        boolean clear = false;
        int i = (this.width * y) + x;
        // Here (dx, dy) is the target point, not a step, and target is its cell index.
        int target = (this.width * dy) + dx;
        int stepX = RandomUtil.clamp(dx - x, -1, 1);
        int stepY = RandomUtil.clamp(dy - y, -1, 1);
        int step = stepX + (this.width * stepY);
        // -1 & 1 is 1, so this holds only when exactly one step is nonzero: same row or same
        // column and not the same cell; any other case returns false.
        if (((stepX & 1) ^ (stepY & 1)) != 0) {
            byte[] flags = this.cellFlags;
            if (flags[i + step] == 0) {
                int cell = i + step;
                // Each cell after the start, up to and including the target, is checked, so a
                // flagged target also gives false. With width 10, from (2, 3) to (5, 3), cell 33
                // is checked first, then 34 and 35.
                while (cell != target) {
                    if (flags[cell + step] != 0) {
                        return clear;
                    }
                    cell += step;
                }
                clear = true;
            }
        }
        return clear;
    }

    /**
     * Walks like scanToFlagged but also stops on a cell where, on either side, the side cell is
     * free while the side cell just ahead of or just behind it is flagged. Returns -1 when the
     * first cell is flagged.
     */
    public final int scanDiagonal(int x, int y, int dx, int dy) {
        int i = (this.width * y) + x;
        int step = (this.width * dy) + dx;
        // step perpendicular to the scan direction
        int side = dy - (this.width * dx);
        byte[] flags = this.cellFlags;
        if (flags[i + step] != 0) {
            return -1;
        }
        int cell = i + step;
        // Each side test passes when the side cell is flagged, or when the cells on that side next
        // to the following and previous cells are both free.
        while (flags[cell + step] == 0
                && (flags[cell + side] != 0 || flags[(cell + step) + side] == 0 && flags[(cell - step) + side] == 0)
                && (flags[cell - side] != 0 || flags[(cell + step) - side] == 0 && flags[(cell - step) - side] == 0)) {
            cell += step;
        }
        return cell;
    }

    @Override
    public final void reset() {
        // Arrays are allocated on the first reset and reused after that, since their sizes come
        // from this board's fixed data.
        if (this.cellFlags == null) {
            this.cellFlags = new byte[this.tileCodes.length];
            this.entities = new Actor[this.levelInfo.children.length];
            this.occupants = new Actor[this.tileCodes.length];
            this.pieceIds = new short[this.tileCodes.length];
        }
        this.ambientSound = ((SoundEffect) mojo.Prototype.lookup(86)).getSound();
        this.ambientSound.setLooping(true);
        // With GameScene.frameCounter at 0, 0 - (-360) = 360 is not under 180, so the warning
        // starts off.
        this.warningStart = -360;
        // cells with tile code 0 are blocked
        for (int i = 0; i < this.tileCodes.length; i++) {
            int blocked = this.tileCodes[i] == 0 ? 1 : 0;
            // This also clears any occupied bit and occupant left from an earlier round.
            this.cellFlags[i] = (byte) blocked;
            this.occupants[i] = null;
        }
        this.remainingPieces = 0;
        byte[] codes = this.tileCodes;
        int pieceCount = 0;
        for (int i = 0; i < codes.length; i++) {
            this.pieceIds[i] = -1;
            if (codes[i] > 0) {
                pieceCount++;
            }
        }
        // Sized from every positive code, even codes whose TileDef is null, so the size may exceed
        // the number of pieces added below.
        pieceSlots.allocate(pieceCount);
        pieceSlots.setDepth(1);
        pieceSlots.setTexture(Resources.getImage(29));

        int cell = 0;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                byte code = codes[cell];
                if (code > 0) {
                    TileDef tileDef = this.tileDefs[code];
                    if (tileDef != null) {
                        int variant = RandomUtil.randomUpTo(tileDef.variants.length - 1);
                        int color = tileDef.variants[variant];
                        // A random variant becomes the piece's color value, and the piece sits at
                        // the cell centre: x = 3 gives 147.
                        int slot = pieceSlots.add((x * 42) + 21, (y * 42) + 21, color);
                        int index = (this.width * y) + x;
                        this.pieceIds[index] = (short) slot;
                        this.remainingPieces++;
                    }
                }
                cell++;
            }
        }
        pieceSlots.flush();
        this.exitEntity = null;
        Actor[] templates = this.levelInfo.children;
        for (int i = 0; i < templates.length; i++) {
            Actor actor = (Actor) templates[i].clone();
            this.entities[i] = actor;
            // Type 26 is the player ship, handed to the HUD before anything is added to the scene.
            if (actor.typeId == 26) {
                GameScene.current.hud.setPlayer((PlayerShip) actor);
            }
        }
        int portalCount = 0;
        int enemyCount = 0;
        int doorCount = 0;
        int keyCount = 0;
        int switchCount = 0;
        for (int i = 0; i < this.entities.length; i++) {
            Actor actor2 = this.entities[i];
            switch (actor2.typeId) {
                case 29:
                    keyCount++;
                    break;
                case 32:
                    // Types 32, 33 and 37 count only visible bodies, matching the adds in the next
                    // pass.
                    if (actor2.body.visible) {
                        enemyCount++;
                    }
                    break;
                case 33:
                    if (actor2.body.visible) {
                        doorCount++;
                    }
                    break;
                case 34:
                    enemyCount++;
                    break;
                case 35:
                    portalCount++;
                    break;
                case 37:
                    if (actor2.body.visible) {
                        switchCount++;
                    }
                    break;
                default:
                    break;
            }
        }
        mojo.Sprite sprite = mojo.Sprite.get(13);
        switchPool.allocate(switchCount);
        switchPool.setFrame(sprite, 0);
        switchPool.setDepth(0);
        sprite = mojo.Sprite.get(20);
        doorPool.allocate(doorCount);
        doorPool.setFrame(sprite, 0);
        doorPool.setDepth(0);
        sprite = mojo.Sprite.get(15);
        keyPool.allocate(keyCount);
        keyPool.setFrame(sprite, 0);
        keyPool.setDepth(0);
        sprite = mojo.Sprite.get(1);
        enemyPool.allocate(enemyCount);
        enemyPool.setFrame(sprite, 0);
        enemyPool.setDepth(1);
        sprite = mojo.Sprite.get(21);
        portalPool.allocate(portalCount);
        portalPool.setFrame(sprite, 0);
        portalPool.setDepth(0);
        for (int i = 0; i < this.entities.length; i++) {
            Actor actor2 = this.entities[i];
            Entity body = actor2.body;
            switch (actor2.typeId) {
                case 29:
                    ((Pickup) actor2).slot = keyPool.add(body);
                    break;
                case 32:
                    if (body.visible) {
                        enemyPool.add(body);
                    }
                    break;
                case 33:
                    if (body.visible) {
                        doorPool.add(body);
                    }
                    break;
                case 35:
                    portalPool.add(body);
                    break;
                case 37:
                    if (body.visible) {
                        switchPool.add(body);
                    }
                    break;
                default:
                    break;
            }
        }
        switchPool.flush();
        doorPool.flush();
        keyPool.flush();
        enemyPool.flush();
        portalPool.flush();
        // Created once and shared by all boards; each reset gives it this board's size and flag
        // array before prepare.
        if (gridMap == null) {
            gridMap = new GridPathFinder();
        }
        gridMap.setWidth(this.width);
        gridMap.setHeight(this.height);
        gridMap.setPassable(this.cellFlags);
        gridMap.prepare();
        this.nextEntityIndex = 0;
        for (int i = 0; i < this.entities.length; i++) {
            Actor actor2 = this.entities[i];
            switch (actor2.typeId) {
                case 25: {
                    int frame = ((AnimatedSprite) actor2.getBody()).frame;
                    if (currentBackground != frame) {
                        currentBackground = frame;
                        if (currentTexture != null) {
                            currentTexture.release();
                        }
                        currentTexture = Resources.loadImage(frame);
                        if (EvacGame.screenWidth == mojo.Platform.getWidth() && EvacGame.screenHeight == mojo.Platform.getHeight()) {
                            // Nearest filtering is used when the screen matches the platform size.
                            currentTexture.getTexture().setFilter(android.opengl.GLES11.GL_NEAREST);
                        }
                        int boardWidth = this.width * 42;
                        int boardHeight = this.height * 42;
                        // 16.16 scale from texture to board pixels: a 20-cell board is 840 pixels
                        // wide, and a 420-pixel texture gives (840 << 16) / 420 = 131072, which is
                        // 2.0.
                        int scaleX = (boardWidth << 16) / currentTexture.getWidth();
                        int scaleY = (boardHeight << 16) / currentTexture.getHeight();
                        camera.setScale(scaleX, scaleY);
                    }
                    // continue skips addEntity and break reaches it. Types 25 and 26 are never
                    // added, 27 only when active. Type 39 (the exit) is held back while pieces
                    // remain, and collectPiece adds it later.
                    continue;
                }
                case 26:
                    GameScene.current.addEntity(GameScene.current.hud);
                    continue;
                case 27:
                    if (((Unit) actor2).m_active) {
                        break;
                    }
                    continue;
                case 39:
                    if (this.remainingPieces != 0) {
                        this.exitEntity = actor2;
                        continue;
                    }
                    break;
                case 38:
                    ((LevelState) actor2).sceneId = this.nextEntityIndex++;
                    break;
                default:
                    break;
            }
            GameScene.current.addEntity(actor2);
        }
    }

    @Override
    public final void onUpdate() {
        boolean on;
        if (GameScene.frameCounter - this.warningStart < 180) {
            on = true;
        } else {
            on = false;
        }
        if (this.warningOn != on) {
            this.warningOn = on;
            if (on) {
                this.ambientSound.play();
            } else {
                this.ambientSound.stop();
            }
        }
    }

    @Override
    public final void pause() {
        this.ambientSound.stop();
        this.warningOn = false;
    }

    /**
     * Enemy, key and portal batches go through GameScene.registerSprite, while switches, doors and
     * pieces are handled in drawBoard.
     */
    public final void renderOverlays() {
        GameScene.registerSprite(enemyPool, 3);
        GameScene.registerSprite(keyPool, 3);
        GameScene.registerSprite(portalPool, 3);
    }

    public final void drawBoard() {
        int boardWidth = this.width * 42;
        int boardHeight = this.height * 42;
        // Scroll offsets are 16.16 fixed point, and >> 16 gives whole pixels.
        int viewLeft = GameScene.offsetX >> 16;
        int viewTop = GameScene.offsetY >> 16;
        int viewRight = GameScene.screenWidth + viewLeft;
        int viewBottom = GameScene.screenHeight + viewTop;
        // the view reaches past the board, so clear what the background leaves uncovered
        if (viewLeft < 0 || viewRight > boardWidth || viewTop < 0 || viewBottom > boardHeight) {
            mojo.GlState.clearScreen(0);
        }
        camera.setTranslation(0, 0);
        // The background comes first, then the switch, door and piece batches.
        currentTexture.draw(camera);
        switchPool.onUpdate();
        doorPool.onUpdate();
        pieceSlots.onUpdate();
    }

    /**
     * Linear search in entity order; the first name match wins, and null comes back if there is
     * none.
     */
    public final Actor2 findEntityByName(String name) {
        for (int i = 0; i < this.entities.length; i++) {
            Actor actor = this.entities[i];
            if (mojo.Platform.stringsEqual(name, actor.getName())) {
                return actor;
            }
        }
        return null;
    }

    /**
     * out is cleared first, so it stays empty when from equals to and the search is skipped.
     */
    public static boolean canMoveBetween(Path out, int from, int to, int limit) {
        out.clear();
        return from == to ? true : gridMap.search(out, from, to, limit);
    }

    /**
     * Pixel coordinates become cells by dividing by 42, so 100 falls in cell 2. This uses the grid
     * from the latest reset.
     */
    public static boolean isPathClear(int x1, int y1, int x2, int y2) {
        return gridMap.hasLineOfSight(x1 / 42, y1 / 42, x2 / 42, y2 / 42);
    }
}
