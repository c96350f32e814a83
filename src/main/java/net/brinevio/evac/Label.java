/*
 * Measures and draws either its image or its text, never both. Once an image is set, it wins in
 * both.
 */
package net.brinevio.evac;

import mojo.Font;
import mojo.Image;
import mojo.ScissorRect;

/**
 * An image, or a line of text, drawn at the centre of its bounds. scale is in percent; 0 hides
 * it.
 */
public class Label extends SceneNode {
    public int scale = 100;
    private Image image;
    private mojo.TextImage text;
    private int color = -1;

    public void setImage(Image img) {
        image = img;
    }

    public void setText(String s, Font font) {
        text = font.createText();
        text.setText(s, 0);
        // The colour set earlier, -1 by default, carries over to the new text.
        text.setColor(color);
    }

    public void setColor(int argb) {
        color = argb;
        if (text != null) { text.setColor(argb); }
    }

    @Override
    public void measure(ScissorRect r, int maxW, int maxH) {
        int w = 0, h = 0;
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        } else if (text != null) {
            w = text.getWidth();
            h = text.getHeight();
        }
        // Example: a 64 by 32 image at scale 50 measures 32 by 16.
        r.width = w * scale / 100;
        r.height = h * scale / 100;
    }

    @Override
    public void draw() {
        if (scale == 0) { return; }
        int cx = left + width / 2;
        int cy = top + height / 2;
        if (image != null) {
            // Resources.getImage hands out one object per id, so the same Image may be held by
            // several labels. The colour is therefore set again on every draw.
            image.setColor(color);
            // 48 is the centre bits 16 and 32 of Point's anchor list.
            image.draw(cx, cy, 48);
        } else if (text != null) {
            text.draw(cx, cy, 48);
        }
    }
}
