/*
 * Draws one 150-pixel level button labelled with its level number counted from 1. setState stores
 * the playable, completed and focused flags, and draw uses them to pick one of three looks, with a
 * focus border added on top.
 */
package net.brinevio.evac;

public final class LevelTile extends SceneNode {
    boolean unlocked;
    boolean completed;
    private boolean focused;
    private String label;
    private mojo.TextImage labelText;
    private FrameBorder highlight;

    public LevelTile(int levelIndex, FrameBorder frameBorder) {
        setPending(true);
        this.label = String.valueOf(levelIndex + 1);
        this.labelText = MainMenu.itemFont.createText();
        this.labelText.setText(this.label, 0);
        this.highlight = frameBorder;
    }

    @Override
    public final void onPointerDown(int i, int i2) {
        onEvent(0, null);
    }

    @Override
    public final void measure(mojo.ScissorRect scissorRect, int i, int i2) {
        // Writes 150 into both fields, the tile size the page layout uses.
        scissorRect.x = 150;
        scissorRect.y = 150;
    }

    public final void setState(boolean unlocked, boolean completed, boolean focused) {
        this.unlocked = unlocked;
        this.completed = completed;
        this.focused = focused;
        this.labelText.setColor(focused ? -1 : -16777216);
        setPending(unlocked);
    }

    @Override
    public final void draw() {
        // Centre of the 150-pixel tile.
        int centerX = this.left + 75;
        int centerY = this.top + 75;
        mojo.Image image = Resources.getImage(12);
        // Unplayable tiles show only image 12, completed ones show the shared border and the
        // label, and the rest fill a rectangle the size of image 12 under the label.
        if (!this.unlocked) {
            image.draw(centerX, centerY, 48);
        } else if (this.completed) {
            int color;
            if (this.focused) {
                color = -1;
            } else {
                color = -16777216;
            }
            this.highlight.setColor(color);
            this.highlight.drawAt(centerX, centerY, 48);
            this.labelText.setColor(color);
            this.labelText.draw(centerX, centerY, 48);
        } else {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            mojo.Graphics.fillRect(-16777216, centerX - (imageWidth / 2), centerY - (imageHeight / 2), imageWidth, imageHeight);
            this.labelText.setColor(-1);
            this.labelText.draw(centerX, centerY, 48);
        }
        // Focus draws the border again over any of the three looks.
        if (this.focused) {
            this.highlight.setColor(-1);
            this.highlight.drawAt(centerX, centerY, 48);
        }
    }
}
