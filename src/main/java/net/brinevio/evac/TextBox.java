/*
 * A text label node. The constructor renders the string once into a TextImage; for multiline
 * boxes, wrap renders it again whenever a new width arrives from measure or from a bounds change.
 * draw picks the anchor from the align bits, checking bit 1 before bit 2.
 */
package net.brinevio.evac;

import mojo.Font;
import mojo.ScissorRect;

/**
 * Text in its bounds, aligned by the anchor bits (1 left, 2 right, otherwise centred) and
 * centred vertically; multiline text wraps at the width it is given.
 */
public class TextBox extends SceneNode {
    private final Font font;
    private final mojo.TextImage text;
    private String string;
    private int align;
    private boolean multiline;
    private int wrapWidth = -1;

    public TextBox(String s, Font font, int argb) {
        this.font = font;
        this.string = s;
        text = font.createText();
        text.setText(s, 0);
        text.setColor(argb);
    }

    public void setAlign(int a) {
        align = a;
    }

    public void setMultiline(boolean b) {
        multiline = b;
    }

    public void setColor(int argb) {
        text.setColor(argb);
    }

    public String getText() {
        return string;
    }

    private void wrap(int w) {
        // wrapWidth starts at -1 and caches the last width, so repeated layouts at the same width
        // skip wrapping again. A width of zero or less leaves the text as it is.
        if (multiline && w > 0 && w != wrapWidth) {
            wrapWidth = w;
            text.setText(font.wrap(w, string), 0);
        }
    }

    @Override
    public void measure(ScissorRect r, int maxW, int maxH) {
        wrap(maxW);
        r.width = text.getWidth();
        r.height = text.getHeight();
    }

    @Override
    public void onBoundsChanged() {
        wrap(width);
    }

    @Override
    public void draw() {
        int y = top + height / 2;
        if ((align & 1) != 0) {
            text.draw(left, y, 33);
        } else if ((align & 2) != 0) {
            text.draw(left + width, y, 34);
        } else {
            text.draw(left + width / 2, y, 48);
        }
    }
}
