/*
 * Shows the levels as pages of up to eight 150-pixel tiles in rows of four and lets the player
 * pick one to start. onEnter builds all tiles, the pages and the pageStarts boundaries that the
 * other methods index, so it must run before onShow, key input or commands. Keys, tile taps and
 * the bottom-bar hit areas all lead to onCommand or moveSelection, which update selectedLevel and
 * currentPage and call refreshLevels to recompute each tile's state from
 * GameScene.current.unlockMask and completedMask. openLevel starts the chosen level through
 * GameScene, with an intro sequence before level 0 and limits in trial mode. A PurchaseService
 * ownership message sets finishedFlag, which writeState and readState persist.
 */
package net.brinevio.evac;

import mojo.iap.Product;
import mojo.iap.PurchaseService;

public final class LevelSelectScreen extends Screen {
    /**
     * Single shared instance, created when the class loads.
     */
    public static LevelSelectScreen instance;

    /**
     * Scratch text shared by onShow and refreshLevels, cleared before each use.
     */
    private static mojo.Utf8Codec textBuffer;

    private mojo.Sprite cursorSprite;

    private int cursorX;

    private int cursorY;

    /**
     * Cursor animation position in update ticks; once it reaches cursorStepCount the cursor is no
     * longer drawn.
     */
    private int cursorStep;

    /**
     * Twice the sprite's frame count, so each frame shows for two ticks: 5 frames give 10 steps.
     */
    private int cursorStepCount;

    /**
     * Screen pushed by command 6 while finishedFlag is zero.
     */
    private PurchaseScreen pendingScreen;

    private int savedState;

    /**
     * One bit per level; a set bit makes that tile playable in refreshLevels and keeps selectLevel
     * from placing the cursor.
     */
    private long completedMask;

    /**
     * Milliseconds at which an owned product was last reported.
     */
    private long lastTime;

    /**
     * Nonzero after finish or an owned product, which removes the command 6 button and disables
     * command 6; saved as a single byte.
     */
    private int finishedFlag;

    private Layer hintDialog;

    private Group scene;

    private int currentPage;

    /**
     * pageCount + 1 entries: entry p is page p's first level and the last entry is levelCount, so
     * 19 levels give 0, 8, 16, 19.
     */
    private int[] pageStarts;

    private Group[] pages;

    private LevelTile[] levelTiles;

    /**
     * False on platforms reporting feature 3; it controls both drawing the bottom bar and its hit
     * areas.
     */
    private boolean showLabels;

    private mojo.TextImage playText;

    private mojo.TextImage shadowText;

    private mojo.TextImage scoreText;

    private FrameBorder backPanel;

    private FrameBorder forwardPanel;

    private int selectedLevel;

    private int levelCount;

    /**
     * Hit rectangles for the bottom bar, rebuilt by layoutHud.
     */
    private RectList hudGroup;

    static {
        instance = new LevelSelectScreen();
        textBuffer = new mojo.Utf8Codec(32);
    }

    public LevelSelectScreen() {
        this.hudGroup = new RectList(8);
    }

    /**
     * Field order must match readState.
     */
    public final void writeState(ByteStream byteStream) {
        byteStream.writeInt(this.savedState);
        byteStream.writeLong(this.completedMask);
        byteStream.writeLong(this.lastTime);
        byteStream.writeByte(this.finishedFlag);
    }

    public final void readState(ByteStream byteStream) {
        this.savedState = byteStream.readInt();
        this.completedMask = byteStream.readLong();
        this.lastTime = byteStream.readLong();
        this.finishedFlag = byteStream.readByte();
    }

    public static void initDefaults() {
    }

    public final void finish() {
        this.finishedFlag = 1;
    }

    /**
     * Clears the bits that make levels playable and the scores, and moves the selection back to
     * level 0.
     */
    public final void resetProgress() {
        this.completedMask = 0;
        GameScene.current.resetScores();
        this.currentPage = 0;
        this.selectedLevel = 0;
    }

    public final boolean isFinished() {
        return this.finishedFlag != 0;
    }

    @Override
    public final void onKey(int i) {
        switch (i) {
            case 3:
                moveSelection(-4);
                break;
            case 4:
                moveSelection(4);
                break;
            case 5:
                moveSelection(-1);
                break;
            case 6:
                moveSelection(1);
                break;
            case 7:
                onCommand(2);
                break;
            case 15:
                onCommand(6);
                break;
            default:
                super.onKey(i);
                break;
        }
    }

    /**
     * Moves the selection within the current page, or onto the neighbouring page when it leaves
     * it; on the first or last page it stops at that page's end. The sound and the refresh happen
     * only when the selection changes.
     */
    private void moveSelection(int delta) {
        int firstIndex = this.pageStarts[this.currentPage];
        int lastIndex = this.pageStarts[this.currentPage + 1] - 1;
        int maxPageIndex = this.pages.length - 1;
        int newPage = this.currentPage;
        // With 19 levels on page 0, level 6 + 4 = 10 passes 7, so page 1 opens with level 10
        // selected; level 1 - 4 = -3 stays at 0.
        int newSelection = this.selectedLevel + delta;
        if (newSelection < firstIndex) {
            if (this.currentPage > 0) {
                newPage = this.currentPage - 1;
            } else {
                newSelection = firstIndex;
            }
        }
        if (newSelection > lastIndex) {
            if (this.currentPage < maxPageIndex) {
                newPage = this.currentPage + 1;
                // The last page may be short: the selection stops at its last level.
                newSelection = Math.min(newSelection, this.pageStarts[newPage + 1] - 1);
            } else {
                newSelection = lastIndex;
            }
        }
        if (this.selectedLevel != newSelection) {
            this.selectedLevel = newSelection;
            if (this.currentPage != newPage) {
                this.currentPage = newPage;
                showPage(this.currentPage);
            }
            Sounds.playNext();
            refreshLevels();
        }
    }

    @Override
    protected final void onEnter() {
        setScene(createScene());
        // Prototype 9 is the GameScene that openLevel also starts.
        int levelCount = ((GameScene) mojo.Prototype.lookup(9)).levels.length;
        this.levelCount = levelCount;
        mojo.Font font = MainMenu.itemFont;
        this.playText = font.createText();
        this.playText.setText("PLAY", 0);
        this.shadowText = font.createText();
        this.shadowText.setColor(-16777216);
        this.scoreText = font.createText();
        this.scoreText.setColor(-1);
        mojo.Image arrow = Resources.getImage(0);
        arrow.getWidth();
        int arrowHeight = arrow.getHeight();
        this.showLabels = true;
        this.backPanel = new FrameBorder(this.playText.getWidth() + 120, arrowHeight, 8);
        mojo.Image tile = Resources.getImage(12);
        tile.setColor(-16777216);
        this.forwardPanel = new FrameBorder(tile.getWidth(), tile.getHeight(), 8);
        this.currentPage = 0;
        this.cursorSprite = mojo.Sprite.get(10);
        this.cursorStepCount = this.cursorSprite.getFrameCount(0) * 2;
        this.cursorStep = this.cursorStepCount;
        // Ceiling of levelCount / 8: 19 levels give 3 pages.
        int pageCount = ((levelCount + 8) - 1) / 8;
        this.levelTiles = new LevelTile[levelCount];
        int pageStart = 0;
        this.pageStarts = new int[(pageCount + 1)];
        for (int page = 0; page < pageCount + 1; page++) {
            this.pageStarts[page] = pageStart;
            pageStart += 8;
            // Clamping keeps the last entry at levelCount when the last page is short.
            pageStart = Math.min(levelCount, pageStart);
        }
        this.pages = new Group[pageCount];
        for (int page = 0; page < pageCount; page++) {
            Group group = new Group();
            int level = this.pageStarts[page];
            int levelsLeft = this.pageStarts[page + 1] - level;
            // Rows of four: a page with 3 levels has 1 row, one with 8 levels has 2.
            int rowCount = ((levelsLeft + 4) - 1) / 4;
            for (int row = 0; row < rowCount; row++) {
                int tileY = (row * 150) + 16;
                int tileX = 0;
                for (int column = 0; column < 4; column++) {
                    LevelTile levelTile = new LevelTile(level, this.forwardPanel);
                    // The low byte carries command 3 and the rest the level index, which
                    // onCommand decodes with command >> 8.
                    levelTile.setType((level << 8) | 3);
                    levelTile.setListener(this);
                    Point params = Point.create(1, 3);
                    params.y = tileY;
                    params.x = tileX;
                    params.setWidth(150, 0);
                    params.setHeight(150, 0);
                    levelTile.setLayout(params);
                    group.add(levelTile);
                    this.levelTiles[level] = levelTile;
                    tileX += 150;
                    level++;
                    // Stops placing tiles when the page runs out of levels, even in the middle of
                    // a row.
                    if (--levelsLeft == 0) {
                        break;
                    }
                }
            }
            Point pageParams = Point.create(0, 0);
            pageParams.setWidth(600, 0);
            // A page is four tiles (600 pixels) wide and as tall as its rows.
            pageParams.setHeight(rowCount * 150, 0);
            group.setLayout(pageParams);
            group.setLayout(new PageLayout());
            this.pages[page] = group;
        }
        this.currentPage = 0;
        this.selectedLevel = 0;
        long unlockMask = GameScene.current.unlockMask;
        // Opens on the first level whose unlockMask bit is clear, together with its page; if every
        // bit is set the selection stays at level 0.
        for (int level = 0; level < levelCount; level++) {
            if (((1L << level) & unlockMask) == 0L) {
                this.currentPage = level / 8;
                this.selectedLevel = level;
                break;
            }
        }
        this.pendingScreen = (PurchaseScreen) mojo.Prototype.lookup(116);
    }

    /**
     * Vertically centres the bar at 24 pixels plus half an arrow height above the bottom. With a
     * width of 800 and playWidth 200, play spans x 300 to 500, the back area ends at 300 and the
     * forward area starts at 500, each arrowWidth + 48 wide.
     */
    private void layoutHud() {
        mojo.Image arrow = Resources.getImage(0);
        int arrowWidth = arrow.getWidth();
        int arrowHeight = arrow.getHeight();
        int playWidth = this.playText.getWidth() + 72;
        int centerX = mojo.Application.width / 2;
        int centerY = mojo.Application.height - 24 - (arrowHeight / 2);
        this.hudGroup.clear();
        if (this.showLabels) {
            // Hit areas use the command ids that onCommand expects: 2 for play, 4 and 5 for
            // the page arrows. With labels hidden there are none.
            this.hudGroup.add(2, centerX - (playWidth / 2), centerY - (arrowHeight / 2), playWidth, arrowHeight);
            this.hudGroup.add(4, centerX - (playWidth / 2) - 48 - arrowWidth, centerY - (arrowHeight / 2), arrowWidth + 48, arrowHeight);
            this.hudGroup.add(5, (playWidth / 2) + centerX, centerY - (arrowHeight / 2), arrowWidth + 48, arrowHeight);
        }
    }

    @Override
    public final void onSizeChanged(int i, int i2) {
        super.onSizeChanged(i, i2);
        layoutHud();
    }

    @Override
    public final void onShow() {
        super.onShow();
        this.showLabels = !mojo.Platform.hasFeature(3);
        textBuffer.clear();
        textBuffer.append("TOTAL SCORE");
        textBuffer.append(": ");
        mojo.NumberFormat.appendInt(textBuffer, GameScene.current.totalBest);
        this.shadowText.setTextFrom(textBuffer, 0);
        layoutHud();
        refreshLevels();
        showPage(this.currentPage);
    }

    /**
     * Accepts only 1 to levelCount - 1, so level 0 is ignored, and moves forward at most one page.
     * When the level's completedMask bit is clear it puts the cursor on the tile centre and
     * restarts its animation. It neither refreshes the tiles nor shows the page.
     */
    public final void selectLevel(int levelIndex) {
        if (levelIndex > 0 && levelIndex < this.levelCount) {
            this.selectedLevel = levelIndex;
            if (levelIndex >= this.pageStarts[this.currentPage + 1]) {
                this.currentPage++;
            }
            if ((this.completedMask & (1L << levelIndex)) == 0L) {
                mojo.ScissorRect clipRect = this.levelTiles[this.selectedLevel].getClipRect();
                this.cursorX = clipRect.x + (clipRect.width / 2);
                this.cursorY = (clipRect.height / 2) + clipRect.y;
                this.cursorStep = 0;
                this.cursorSprite.setColor(-1);
            }
        }
    }

    /**
     * Updates only the current page's tiles, then rebuilds the score line for the selected level.
     */
    private void refreshLevels() {
        int i = this.pageStarts[this.currentPage];
        int end = this.pageStarts[this.currentPage + 1];
        long j = GameScene.current.unlockMask;
        for (; i < end; i++) {
            LevelTile levelTile = this.levelTiles[i];
            boolean focused = this.selectedLevel == i;
            long bit = 1L << i;
            // A set unlockMask bit marks the tile as completed.
            boolean completed = (j & bit) != 0L;
            // playable when the previous level is done, it is the first level, or it was bought
            levelTile.setState((bit >> 1 & j) != 0L | (i == 0 | (this.completedMask & bit) != 0L), completed, focused);
        }
        textBuffer.clear();
        textBuffer.appendReplaced("LEVEL $1 SCORE", "$1", String.valueOf(this.selectedLevel + 1));
        textBuffer.append(": ");
        mojo.NumberFormat.appendInt(textBuffer, GameScene.current.levelBest[this.selectedLevel]);
        this.scoreText.setTextFrom(textBuffer, 0);
    }

    @Override
    public final void onRelease(int x, int y) {
        // The bottom-bar areas are checked first, and a miss goes to the default handling.
        int action = this.hudGroup.findAt(x, y);
        if (action != -1) {
            onCommand(action);
        } else {
            super.onRelease(x, y);
        }
    }

    @Override
    public final void update() {
        super.update();
        if (this.cursorStep < this.cursorStepCount) {
            this.cursorStep++;
        }
    }

    @Override
    public final void drawOverlay() {
        super.drawOverlay();
        if (this.cursorStep < this.cursorStepCount) {
            // Frame = step / 2, so each frame shows for two ticks.
            this.cursorSprite.setFrame(this.cursorStep / 2);
            this.cursorSprite.draw(this.cursorX, this.cursorY);
        }
    }

    @Override
    public final void render() {
        super.render();
        // Page title images start at id 24, one per page.
        Resources.getImage(this.currentPage + 24).draw(mojo.Application.width / 2, 2, 20);
        this.shadowText.draw(mojo.Application.width / 2, 8, 20);
        int scoreY = this.shadowText.getHeight() + 8;
        this.scoreText.draw(mojo.Application.width / 2, scoreY, 20);
        if (this.showLabels) {
            mojo.Image left = Resources.getImage(0);
            mojo.Image right = Resources.getImage(1);
            int panelWidth = this.playText.getWidth() + 120;
            int arrowHeight = left.getHeight();
            int centerX = mojo.Application.width / 2;
            int centerY = mojo.Application.height - 24 - (arrowHeight / 2);
            mojo.TextImage text = this.playText;
            int color;
            // One color value marks an unplayable selection and another a playable one; the text
            // and the panel share it.
            if (!isCurrentPlayable()) {
                color = 1610612736;
            } else {
                color = -16777216;
            }
            text.setColor(color);
            text.draw(centerX, centerY, 48);
            this.backPanel.setColor(color);
            this.backPanel.drawAt(centerX, centerY, 48);
            int length = this.pages.length;
            // The back arrow gets the playable color only when a previous page exists, and the
            // forward arrow only when a next page exists.
            left.setColor(this.currentPage > 0 ? -16777216 : 1610612736);
            left.draw(centerX - (panelWidth / 2) - 24, centerY, 34);
            right.setColor(this.currentPage >= length - 1 ? 1610612736 : -16777216);
            right.draw((panelWidth / 2) + centerX + 24, centerY, 33);
        }
    }

    @Override
    protected final void setScene(Group group) {
        this.scene = group;
    }

    private void showPage(int pageIndex) {
        // The scene holds only the shown page's group, and the layout then runs again from the
        // root.
        Group group = this.pages[pageIndex];
        this.scene.clear();
        this.scene.add((SceneNode) group);
        relayout(root, 0);
    }

    @Override
    protected final void onAttach(Group group) {
        addBackButton(group, 1);
        if (this.finishedFlag == 0) {
            this.hintDialog = addButton(group, 6, null, Resources.getImage(19), -1);
        }
    }

    @Override
    public final void onMessage(int messageId, Object source, Object data) {
        // From PurchaseService only message 5, which carries a Product[], is acted on; other
        // purchase messages are dropped, and messages from any other source go to the default
        // handling.
        if (source instanceof PurchaseService) {
            switch (messageId) {
                case 5:
                    Product[] productArr = (Product[]) data;
                    boolean z = false;
                    int length = productArr.length;
                    int i = 0;
                    while (i < length) {
                        Product product = productArr[i];
                        // A single product that Sku.find knows and that is owned is enough.
                        if (Sku.find(product.getSku()) == null || !product.isOwned()) {
                            i++;
                        } else {
                            z = true;
                            break;
                        }
                    }
                    if (z) {
                        // Counts up, so any nonzero value disables command 6 and the hint button.
                        this.finishedFlag++;
                        this.lastTime = mojo.Platform.currentTimeMillis();
                        if (this.hintDialog != null) {
                            this.hintDialog.close();
                            this.hintDialog = null;
                        }
                        mojo.Platform.trialMode = false;
                        EvacGame.saveState();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        super.onMessage(messageId, source, data);
    }

    @Override
    protected final void onCommand(int command) {
        // The low byte selects the command; tile commands carry the level in the higher bits.
        switch (command & 255) {
            case 1:
                close();
                break;
            case 2:
                if (isCurrentPlayable()) {
                    Sounds.playNext();
                    openLevel();
                }
                break;
            case 3: {
                int level = command >> 8;
                // A tap changes only the selection, and the page stays as it is.
                if (this.selectedLevel != level) {
                    Sounds.playNext();
                    this.selectedLevel = level;
                    refreshLevels();
                }
                break;
            }
            case 4:
                // The page arrows move by eight, which moveSelection turns into a page change.
                moveSelection(-8);
                break;
            case 5:
                moveSelection(8);
                break;
            case 6:
                if (this.finishedFlag == 0) {
                    Sounds.playNext();
                    EvacGame.instance.pushScreen(this.pendingScreen);
                }
                break;
            default:
                break;
        }
    }

    private boolean isCurrentPlayable() {
        LevelTile levelTile = this.levelTiles[this.selectedLevel];
        return levelTile.completed || levelTile.unlocked;
    }

    public final void openLevel() {
        // In trial mode, levels from 8 on show only the upgrade prompt, and levels 4 to 7 reach
        // the game scene through the prompt.
        if (!mojo.Platform.trialMode || this.selectedLevel < 8) {
            GameScene gameScene = (GameScene) mojo.Prototype.lookup(9);
            gameScene.startLevel(this.selectedLevel);
            gameScene.backScene = this;
            if (this.selectedLevel == 0) {
                int i;
                // Feature 3 picks sequence 10 or 11 depending on feature 16, and one device name
                // overrides that with 12; otherwise feature 5 picks 13, and with neither feature
                // there is no intro.
                if (mojo.Platform.hasFeature(3)) {
                    if (mojo.Platform.hasFeature(16)) {
                        i = 11;
                    } else {
                        i = 10;
                    }
                    if ("SHIELD".equals(mojo.Platform.getDeviceName())) {
                        i = 12;
                    }
                } else if (mojo.Platform.hasFeature(5)) {
                    i = 13;
                } else {
                    i = -1;
                }
                if (i != -1) {
                    // The intro leads on into the game scene and returns here when backed out.
                    FadeSequence fadeSequence = (FadeSequence) mojo.Prototype.lookup(i);
                    fadeSequence.backScene = this;
                    fadeSequence.nextScene = gameScene;
                    EvacGame.instance.showScreen(fadeSequence);
                    return;
                }
            }
            if (!mojo.Platform.trialMode || this.selectedLevel < 4) {
                EvacGame.instance.showScreen(gameScene);
            } else {
                UpgradePrompt.show(gameScene);
            }
        } else {
            UpgradePrompt.show(this);
        }
    }
}
