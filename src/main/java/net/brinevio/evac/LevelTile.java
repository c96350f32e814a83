package net.brinevio.evac;

public final class LevelTile extends SceneNode {
    boolean unlocked;
    boolean completed;
    private boolean focused;
    private String label;
    private mojo.TextImage labelText;
    private FrameBorder highlight;

    public LevelTile(int i, FrameBorder frameBorder) {
        setPending(true);
        // Labels are 1-based: index 0 shows "1".
        this.label = String.valueOf(i + 1);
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
        // Every tile measures 150 square, and draw centres on left and top plus 75.
        scissorRect.x = 150;
        scissorRect.y = 150;
    }

    public final void setState(boolean z, boolean z2, boolean z3) {
        this.unlocked = z;
        this.completed = z2;
        this.focused = z3;
        // -1 is 0xFFFFFFFF and -16777216 is 0xFF000000; the focused tile uses the first.
        this.labelText.setColor(z3 ? -1 : -16777216);
        setPending(z);
    }

    @Override
    public final void draw() {
        int i2 = this.left + 75;
        int i3 = this.top + 75;
        mojo.Image image = Resources.getImage(12);
        // Locked tiles show image 12, completed ones the frame and label, and others a filled box
        // of the image's size. The focus frame is drawn last, on top.
        if (!this.unlocked) {
            image.draw(i2, i3, 48);
        } else if (this.completed) {
            int i4;
            if (this.focused) {
                i4 = -1;
            } else {
                i4 = -16777216;
            }
            this.highlight.setColor(i4);
            this.highlight.drawAt(i2, i3, 48);
            this.labelText.setColor(i4);
            this.labelText.draw(i2, i3, 48);
        } else {
            int b = image.getWidth();
            int c = image.getHeight();
            mojo.Graphics.fillRect(-16777216, i2 - (b / 2), i3 - (c / 2), b, c);
            this.labelText.setColor(-1);
            this.labelText.draw(i2, i3, 48);
        }
        if (this.focused) {
            this.highlight.setColor(-1);
            this.highlight.drawAt(i2, i3, 48);
        }
    }
}
