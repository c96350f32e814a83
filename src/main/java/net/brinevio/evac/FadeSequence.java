/*
 * Reads rows of layout items from a data reader, lays out every item when the scene is shown and
 * releases them when it is hidden, and draws one row at a time over a cleared background. A key
 * press or pointer release starts a cross-fade that render advances frame by frame. rowIndex moves
 * on only when that fade ends.
 */
package net.brinevio.evac;

/**
 * Sequence of screens that cross-fade into one another on key press or touch,
 * then switches to the next scene.
 */
public final class FadeSequence extends mojo.Scene {
    /**
     * Background fill; keeps its default 0 when the optional color flag in the data is false.
     */
    private int fadeColor;
    private LayoutRow[] rows;
    private int rowIndex;
    /**
     * While fading is set, fadeAlpha climbs from 0 in steps of 20. The draws use 0, 20, …, 240, so
     * a fade lasts 13 frames before reaching 260.
     */
    private boolean fading;
    private int fadeAlpha;
    mojo.Scene nextScene;

    @Override
    public final void load(mojo.DataReader reader) {
        // The color is read only when the flag is true, so the reads must follow the data layout
        // exactly.
        if (reader.readBoolean()) {
            fadeColor = reader.readColor();
        }
        // Layout in the data: a row count, then for each row an item count followed by that many
        // items.
        int rowCount = reader.readInt();
        rows = new LayoutRow[rowCount];
        for (int i = 0; i < rowCount; i++) {
            LayoutRow row = new LayoutRow();
            int itemCount = reader.readInt();
            row.items = new LayoutItem[itemCount];
            for (int j = 0; j < itemCount; j++) {
                LayoutItem item = new LayoutItem();
                item.load(reader);
                row.items[j] = item;
            }
            rows[i] = row;
        }
    }

    @Override
    public final void activate() {
        // Each showing restarts at the first row and lays out every item against the current
        // screen size.
        rowIndex = 0;
        for (int i = 0; i < rows.length; i++) {
            LayoutRow row = rows[i];
            for (int j = 0; j < row.items.length; j++) {
                row.items[j].layout();
            }
        }
    }

    @Override
    public final void deactivate() {
        rowIndex = 0;
        for (int i = 0; i < rows.length; i++) {
            LayoutRow row = rows[i];
            for (int j = 0; j < row.items.length; j++) {
                row.items[j].release();
            }
        }
    }

    @Override
    public final void keyPressed(int button) {
        // Key codes 1 and 2 are ignored; every other key advances.
        if (button != 2 && button != 1) {
            advanceRow();
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        advanceRow();
    }

    /**
     * Input is ignored during a fade. On the last row it switches to nextScene instead of fading.
     */
    private void advanceRow() {
        if (!fading) {
            int length = rows.length;
            // With a single row this test fails at once, so the first input switches scenes.
            if (rowIndex + 1 < length) {
                fading = true;
                fadeAlpha = 0;
            } else {
                EvacGame.instance.showScreen(nextScene);
            }
        }
    }

    @Override
    public final void render() {
        mojo.GlState.clearScreen(fadeColor);
        if (fading) {
            LayoutRow row = rows[rowIndex];
            // The pair is drawn together at complementary alphas, for example 20 for the next row
            // and 235 for the current one.
            rows[rowIndex + 1].setAlpha(fadeAlpha);
            row.setAlpha(255 - fadeAlpha);
            fadeAlpha += 20;
            // The last blended step drew 240. After rowIndex moves on, the next frame draws the
            // new row at 255.
            if (fadeAlpha >= 255) {
                fading = false;
                rowIndex++;
            }
        } else {
            rows[rowIndex].setAlpha(255);
        }
    }
}
