package net.brinevio.evac;

/**
 * Game board of width by height cells, each 42 pixels, stored row-major. Each cell has a flag
 * byte: bit 1 marks a blocked cell (tile code 0) and bit 2 a cell with an occupant. The scans
 * treat any nonzero byte as an obstacle. The sprite pools and the path finder are static, so they
 * always reflect the board that was reset last.
 */
public final class LevelBoard extends Actor2 {
    private static mojo.Image currentTexture;

    private static GridPathFinder gridMap;

    /**
     * Four (dx, dy) pairs: left, right, up, down.
     */
    public static final int[] DIRECTIONS = {-1, 0, 1, 0, 0, -1, 0, 1};

    private static SpriteBatch pieceSlots;
    private static SpriteBatch switchPool;
    private static SpriteBatch doorPool;
    private static SpriteBatch portalPool;

    static SpriteBatch keyPool;

    static SpriteBatch enemyPool;

    private static int currentBackground;

    private static Canvas camera;

    private LevelData levelData;

    private EntityList levelInfo;

    private byte[] tileCodes;

    private byte[] cellFlags;
    private Actor[] entities;

    private Actor[] occupants;

    private short[] pieceIds;

    private int remainingPieces;

    private int nextEntityIndex;

    private Actor exitEntity;

    private int soundToggle;

    private mojo.Sound ambientSound;

    private boolean warningOn;

    int scratchValue;

    StoryScreen bonusData;

    public int width;

    public int height;

    int spareCount;

    int warningStart;

    private TileDef[] tileDefs;

    static {
        pieceSlots = new SpriteBatch();
        switchPool = new SpriteBatch();
        doorPool = new SpriteBatch();
        portalPool = new SpriteBatch();
        keyPool = new SpriteBatch();
        enemyPool = new SpriteBatch();
        // -1 matches no frame, so the first reset always loads a background.
        currentBackground = -1;
        camera = new Canvas();
    }

    @Override
    public final void load(mojo.DataReader reader) {
        this.levelData = (LevelData) reader.readObject();
        this.levelInfo = (EntityList) reader.readObject();
        // Only the value 1 means a story screen follows in the stream.
        if (reader.readInt() == 1) {
            this.bonusData = (StoryScreen) reader.readObject();
        }
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            TileDef tileDef = new TileDef();
            tileDef.read(reader);
            // The table has 8 slots, so tile definition ids must stay below 8. The same holds for
            // the positive tile codes that reset looks up here.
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
     * Row-major: with width 10, cell (3, 2) is index 23. Coordinates are not range-checked.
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
        byte[] bArr = this.cellFlags;
        int i2 = i;
        bArr[i2] = (byte) (bArr[i2] | flag);
    }

    public final void setFlags(int index, int flags) {
        byte[] bArr = this.cellFlags;
        int i = index;
        bArr[i] = (byte) (bArr[i] | ((byte) flags));
    }

    public final void clearFlags(int index, int flags) {
        byte[] bArr = this.cellFlags;
        int i = index;
        // Clears only the given bits; flags 2 gives the mask -3.
        bArr[i] = (byte) (bArr[i] & ((byte) (flags ^ -1)));
    }

    public final Actor2 getOccupant(int x, int y) {
        return this.occupants[(y * this.width) + x];
    }

    /**
     * Also sets bit 2, so scans stop at this cell.
     */
    public final void setOccupant(int x, int y, Actor actor) {
        int i = (y * this.width) + x;
        this.occupants[i] = actor;
        byte[] bArr = this.cellFlags;
        bArr[i] = (byte) (bArr[i] | 2);
    }

    public final void setOccupantAt(int index, Actor actor) {
        this.occupants[index] = actor;
        byte[] bArr = this.cellFlags;
        int i = index;
        bArr[i] = (byte) (bArr[i] | 2);
    }

    public final void clearOccupant(int index) {
        this.occupants[index] = null;
        byte[] bArr = this.cellFlags;
        int i = index;
        // -3 clears bit 2 only; the blocked bit stays.
        bArr[i] = (byte) (bArr[i] & -3);
    }

    /**
     * Returns false when the cell holds no piece. Collecting the last piece adds the exit entity
     * that reset held back.
     */
    public final boolean collectPiece(int x, int y) {
        int i = (this.width * y) + x;
        short s = this.pieceIds[i];
        if (s == -1) {
            return false;
        }
        int value = pieceSlots.getValue(s);
        this.pieceIds[i] = -1;
        pieceSlots.remove(s);
        pieceSlots.flush();
        Effect obtain = Effect.obtain();
        // Cell centre in 16.16 fixed point: x 2 gives (2 * 42 + 21) << 16, which is pixel 105.
        obtain.init(5, (x * 42) + 21 << 16, (y * 42) + 21 << 16, 1, RandomUtil.randomInRange(0, 205888), value);
        GameScene.current.addEntity(obtain);
        // Alternates between sounds 110 and 111.
        Sounds.deactivate(this.soundToggle++ % 2 + 110);
        this.remainingPieces--;
        if (this.remainingPieces == 0) {
            GameScene.current.addEntity(this.exitEntity);
            GameScene.current.showMessage("EXIT OPEN", 80);
        }
        return true;
    }

    /**
     * Walks from (x, y) by the step (dx, dy). Returns -1 when the first cell is already flagged,
     * otherwise the index of the last unflagged cell before a flagged one. There is no bounds
     * check, so a flagged cell must lie ahead before the array ends.
     */
    public final int scanToFlagged(int x, int y, int dx, int dy) {
        int i = (this.width * y) + x;
        int i2 = (this.width * dy) + dx;
        byte[] bArr = this.cellFlags;
        if (bArr[i + i2] != 0) {
            return -1;
        }
        int i3 = i + i2;
        while (bArr[i3 + i2] == 0) {
            i3 += i2;
        }
        return i3;
    }

    /**
     * Returns true if there are no obstacles between two points
     * that lie on the same row or column.
     */
    public final boolean hasClearPath(int x, int y, int dx, int dy) {
        boolean z = false;
        int i = (this.width * y) + x;
        int i2 = (this.width * dy) + dx;
        int clamp = RandomUtil.clamp(dx - x, -1, 1);
        int clamp2 = RandomUtil.clamp(dy - y, -1, 1);
        int i3 = clamp + (this.width * clamp2);
        // The points must differ along exactly one axis; equal or diagonal points give false.
        if (((clamp & 1) ^ (clamp2 & 1)) != 0) {
            byte[] bArr = this.cellFlags;
            if (bArr[i + i3] == 0) {
                int i4 = i + i3;
                // The loop also checks the target cell, so an occupied or blocked target counts as
                // not clear.
                while (i4 != i2) {
                    if (bArr[i4 + i3] != 0) {
                        return z;
                    }
                    i4 += i3;
                }
                z = true;
            }
        }
        return z;
    }

    /**
     * Like scanToFlagged, but also stops at a cell whose side neighbour is empty while the cell
     * diagonally ahead or behind on that side is flagged. Returns -1 when the first cell is
     * flagged. A flagged cell must likewise lie ahead.
     */
    public final int scanDiagonal(int x, int y, int dx, int dy) {
        int i = (this.width * y) + x;
        int i2 = (this.width * dy) + dx;
        // step perpendicular to the scan direction
        int i3 = dy - (this.width * dx);
        byte[] bArr = this.cellFlags;
        if (bArr[i + i2] != 0) {
            return -1;
        }
        int i4 = i + i2;
        while (bArr[i4 + i2] == 0
                && (bArr[i4 + i3] != 0 || bArr[(i4 + i2) + i3] == 0 && bArr[(i4 - i2) + i3] == 0)
                && (bArr[i4 - i3] != 0 || bArr[(i4 + i2) - i3] == 0 && bArr[(i4 - i2) - i3] == 0)) {
            i4 += i2;
        }
        return i4;
    }

    @Override
    public final void reset() {
        // The arrays are sized on the first reset and reused after, so the tile count must not
        // change between resets.
        if (this.cellFlags == null) {
            this.cellFlags = new byte[this.tileCodes.length];
            this.entities = new Actor[this.levelInfo.children.length];
            this.occupants = new Actor[this.tileCodes.length];
            this.pieceIds = new short[this.tileCodes.length];
        }
        this.ambientSound = ((ScrollingAnimation) mojo.Prototype.lookup(86)).getAnimation();
        this.ambientSound.setLooping(true);
        // Puts the warning window in the past: at frame 0, 0 - (-360) = 360 is not below 180, so
        // the sound stays off.
        this.warningStart = -360;
        // cells with tile code 0 are blocked
        for (int i = 0; i < this.tileCodes.length; i++) {
            int blocked = this.tileCodes[i] == 0 ? 1 : 0;
            this.cellFlags[i] = (byte) blocked;
            this.occupants[i] = null;
        }
        this.remainingPieces = 0;
        byte[] bArr = this.tileCodes;
        int pieceCount = 0;
        // Counting every positive code reserves a slot even for codes without a definition.
        // remainingPieces counts only the pieces actually added.
        for (int i4 = 0; i4 < bArr.length; i4++) {
            this.pieceIds[i4] = (short) -1;
            if (bArr[i4] > 0) {
                pieceCount++;
            }
        }
        pieceSlots.allocate(pieceCount);
        pieceSlots.setDepth(1);
        pieceSlots.setTexture(Resources.getImage(29));

        int i6 = 0;
        for (int i7 = 0; i7 < this.height; i7++) {
            for (int i8 = 0; i8 < this.width; i8++) {
                byte b2 = bArr[i6];
                if (b2 > 0) {
                    TileDef resources = this.tileDefs[b2];
                    if (resources != null) {
                        int randomUpTo = RandomUtil.randomUpTo(resources.variants.length - 1);
                        int i9 = resources.variants[randomUpTo];
                        int slot = pieceSlots.add((i8 * 42) + 21, (i7 * 42) + 21, i9);
                        int index = (this.width * i7) + i8;
                        this.pieceIds[index] = (short) slot;
                        this.remainingPieces++;
                    }
                }
                i6++;
            }
        }
        pieceSlots.flush();
        this.exitEntity = null;
        Actor[] actorArr = this.levelInfo.children;
        for (int i10 = 0; i10 < actorArr.length; i10++) {
            Actor actor = (Actor) actorArr[i10].clone();
            this.entities[i10] = actor;
            // Type 26 is handed to the HUD as the player before any entity is added.
            if (actor.typeId == 26) {
                GameScene.current.hud.setPlayer((PlayerShip) actor);
            }
        }
        int i11 = 0;
        int i12 = 0;
        int i13 = 0;
        int i14 = 0;
        int i16 = 0;
        // This pass sizes each pool. Its counts must be at least what the next loop adds under the
        // same visibility tests.
        for (int i15 = 0; i15 < this.entities.length; i15++) {
            Actor actor2 = this.entities[i15];
            switch (actor2.typeId) {
                case 29:
                    i14++;
                    break;
                case 32:
                    if (actor2.body.visible) {
                        i12++;
                    }
                    break;
                case 33:
                    if (actor2.body.visible) {
                        i13++;
                    }
                    break;
                case 34:
                    i12++;
                    break;
                case 35:
                    i11++;
                    break;
                case 37:
                    if (actor2.body.visible) {
                        i16++;
                    }
                    break;
                default:
                    break;
            }
        }
        mojo.Sprite l = mojo.Sprite.get(13);
        switchPool.allocate(i16);
        switchPool.setFrame(l, 0);
        switchPool.setDepth(0);
        l = mojo.Sprite.get(20);
        doorPool.allocate(i13);
        doorPool.setFrame(l, 0);
        doorPool.setDepth(0);
        l = mojo.Sprite.get(15);
        keyPool.allocate(i14);
        keyPool.setFrame(l, 0);
        keyPool.setDepth(0);
        l = mojo.Sprite.get(1);
        enemyPool.allocate(i12);
        enemyPool.setFrame(l, 0);
        enemyPool.setDepth(1);
        l = mojo.Sprite.get(21);
        portalPool.allocate(i11);
        portalPool.setFrame(l, 0);
        portalPool.setDepth(0);
        for (int i15 = 0; i15 < this.entities.length; i15++) {
            Actor actor2 = this.entities[i15];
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
        // The finder is rebuilt from cellFlags after they are reset, so it sees blocked cells
        // only, not occupants.
        if (gridMap == null) {
            gridMap = new GridPathFinder();
        }
        gridMap.setWidth(this.width);
        gridMap.setHeight(this.height);
        gridMap.setPassable(this.cellFlags);
        gridMap.prepare();
        this.nextEntityIndex = 0;
        for (int i15 = 0; i15 < this.entities.length; i15++) {
            Actor actor2 = this.entities[i15];
            switch (actor2.typeId) {
                case 25: {
                    int i17 = ((AnimatedSprite) actor2.getBody()).frame;
                    // The texture is reloaded only when the frame changes, and the previous one is
                    // released first.
                    if (currentBackground != i17) {
                        currentBackground = i17;
                        if (currentTexture != null) {
                            currentTexture.release();
                        }
                        currentTexture = Resources.loadImage(i17);
                        if (EvacGame.screenWidth == mojo.Platform.getWidth() && EvacGame.screenHeight == mojo.Platform.getHeight()) {
                            // 9728 is GL_NEAREST, used when the screen matches the platform size.
                            currentTexture.getTexture().setFilter(9728);
                        }
                        int boardWidth = this.width * 42;
                        int boardHeight = this.height * 42;
                        // A 16.16 scale stretches the texture over the board: 20 cells give 840
                        // pixels, and a 420-pixel texture then gives a scale of 2 << 16.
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
        boolean z;
        // The warning sound plays for 180 frames after warningStart. It is started or stopped only
        // when that state changes.
        if (GameScene.frameCounter - this.warningStart < 180) {
            z = true;
        } else {
            z = false;
        }
        if (this.warningOn != z) {
            this.warningOn = z;
            if (z) {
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

    public final void renderOverlays() {
        GameScene.registerSprite(enemyPool, 3);
        GameScene.registerSprite(keyPool, 3);
        GameScene.registerSprite(portalPool, 3);
    }

    public final void drawBoard() {
        int i2 = this.width * 42;
        int i3 = this.height * 42;
        // Offsets are 16.16 fixed point; the shift gives pixels.
        int i4 = GameScene.offsetX >> 16;
        int i5 = GameScene.offsetY >> 16;
        int i6 = GameScene.screenWidth + i4;
        int i7 = GameScene.screenHeight + i5;
        // the view reaches past the board, so clear what the background leaves uncovered
        if (i4 < 0 || i6 > i2 || i5 < 0 || i7 > i3) {
            mojo.GlState.clearScreen(0);
        }
        camera.setTranslation(0, 0);
        currentTexture.draw(camera);
        switchPool.onUpdate();
        doorPool.onUpdate();
        pieceSlots.onUpdate();
    }

    /**
     * Returns the first entity with the name, or null.
     */
    public final Actor2 findEntityByName(String str) {
        Actor[] actorArr = this.entities;
        for (int i = 0; i < this.entities.length; i++) {
            Actor actor = actorArr[i];
            if (mojo.Platform.stringsEqual(str, actor.getName())) {
                return actor;
            }
        }
        return null;
    }

    public static boolean canMoveBetween(Path out, int from, int to, int limit) {
        // The path is cleared even when start and end are equal; that case returns true with an
        // empty path.
        out.clear();
        return from == to ? true : gridMap.search(out, from, to, limit);
    }

    public static boolean isPathClear(int x1, int y1, int x2, int y2) {
        // Takes pixel coordinates; 84 maps to cell 2.
        return gridMap.hasLineOfSight(x1 / 42, y1 / 42, x2 / 42, y2 / 42);
    }
}
