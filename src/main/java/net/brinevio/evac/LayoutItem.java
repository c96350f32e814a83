/*
 * Holds one image or text element of a layout row. load reads size hints, one margin for all four
 * sides, alignment codes, text and image id. layout loads the image or wraps the text, fills zero
 * size hints, fits the box to EvacGame's screen size and computes a draw rectangle from the
 * alignment codes. draw centers the content in that rectangle at a given alpha, and release frees
 * the image.
 */
package net.brinevio.evac;

final class LayoutItem {
    /**
     * One transform shared by every item; draw sets its scale before each use.
     */
    private static Canvas sharedCanvas = new Canvas();
    private int widthHint;
    private int heightHint;
    private int marginLeft;
    private int marginRight;
    private int marginBottom;
    private int marginTop;
    private int hAlign;
    private int vAlign;
    private String text;
    private int imageId;
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    private int scale;
    private mojo.Image frameImage;
    private mojo.TextImage textImage;

    public final void load(mojo.DataReader reader) {
        int width = reader.readInt();
        widthHint = width;
        int height = reader.readInt();
        heightHint = height;
        int margin = reader.readInt();
        marginLeft = margin;
        marginRight = margin;
        marginBottom = margin;
        marginTop = margin;
        int align = reader.readByte();
        hAlign = align;
        int vAlign = reader.readByte();
        this.vAlign = vAlign;
        String itemText = reader.readString();
        text = itemText;
        int image = reader.readInt();
        imageId = image;
        // 16.16 fixed point, so 65536 is 1.0.
        scale = 65536;
    }

    public final void layout() {
        // imageId -1 means a text item; an empty text leaves nothing to draw.
        if (imageId != -1) {
            frameImage = Resources.loadImage(imageId);
            // A zero hint takes the image size times scale, for example 200 px at 65536 stays 200.
            // Filled hints persist, so later layouts keep the first measured size.
            if (widthHint == 0) {
                widthHint = frameImage.getWidth() * scale >> 16;
            }
            if (heightHint == 0) {
                heightHint = frameImage.getHeight() * scale >> 16;
            }
        } else if (text.length() > 0) {
            // Text is wrapped to widthHint only once and kept across later layouts.
            if (textImage == null) {
                mojo.Font font = MainMenu.textFont;
                textImage = font.createText();
                String wrappedText = font.wrap(widthHint, text);
                textImage.setText(wrappedText, 0);
                if (heightHint == 0) {
                    heightHint = textImage.getHeight();
                }
            }
        }
        int screenW = EvacGame.screenWidth;
        int screenH = EvacGame.screenHeight;
        int baseWidth = 0 + widthHint + marginLeft;
        int totalWidth = marginRight + baseWidth;
        int totalHeight = heightHint + marginTop + marginBottom;
        // Each side is clamped to the screen separately, for example a 500x300 box on a 480x800
        // screen becomes 480x300.
        if (totalWidth > screenW || totalHeight > screenH) {
            totalWidth = Math.min(screenW, totalWidth);
            totalHeight = Math.min(screenH, totalHeight);
        }
        int innerWidth = totalWidth - marginLeft - marginRight;
        int alignOffsetX;
        // Code 1 puts the box against the far edge, 4 centers it, 5 stretches the inner width to
        // the screen, and 0 or any other code keeps offset 0.
        switch (hAlign) {
            case 0:
                alignOffsetX = 0;
                break;
            case 1:
                screenW = 0 + screenW;
                alignOffsetX = screenW - totalWidth;
                break;
            case 4:
                alignOffsetX = 0 + (screenW - totalWidth) / 2;
                break;
            case 5:
                innerWidth = screenW - marginLeft - marginRight;
                alignOffsetX = 0;
                break;
            default:
                alignOffsetX = 0;
                break;
        }
        int x = marginLeft + alignOffsetX;
        int innerHeight = totalHeight - marginTop - marginBottom;
        int alignOffsetY = 0;
        // Code 3 offsets by the screen height minus the box, 4 centers, 5 stretches the inner
        // height, and 2 or any other code keeps offset 0.
        switch (vAlign) {
            case 2:
                break;
            case 3:
                alignOffsetY = screenH + 0 - totalHeight;
                break;
            case 4:
                alignOffsetY = (screenH - totalHeight) / 2 + 0;
                break;
            case 5:
                innerHeight = screenH - marginTop - marginBottom;
                break;
            default:
                break;
        }

        // y starts from marginBottom rather than marginTop; load sets all four margins equal.
        int y = marginBottom + alignOffsetY;
        drawX = x;
        drawY = y;
        drawWidth = innerWidth;
        drawHeight = innerHeight;
    }

    public final void release() {
        if (frameImage != null) {
            frameImage.release();
        }
    }

    /**
     * Content is drawn at the center of the rectangle with anchor 48, tinted from the 0-255 alpha.
     */
    public final void draw(int alpha) {
        int color = mojo.Colors.fromAlpha(alpha);
        if (frameImage != null) {
            sharedCanvas.setUniformScale(scale);
            frameImage.setColor(color);
            frameImage.drawTransformed(drawX + drawWidth / 2, drawY + drawHeight / 2, 48, sharedCanvas);
        } else if (textImage != null) {
            textImage.setColor(color);
            textImage.draw(drawX + drawWidth / 2, drawY + drawHeight / 2, 48);
        }
    }
}
