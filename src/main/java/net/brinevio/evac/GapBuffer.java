/*
 * Holds editable text as one char array with a hole, the gap, running from gapStart up to gapEnd;
 * logical positions at or past gapStart skip over the hole. putChar and deleteChar edit at the
 * gap's edges and call resizeGap, which rebuilds the array, when an edit lies elsewhere or the gap
 * fills up. setText replaces the text and sets both ends to -1 for no gap.
 */
package net.brinevio.evac;

import mojo.Platform;
import mojo.Utf8Codec;

public final class GapBuffer {
    private char[] chars = new char[0];
    private int minGapSize = 100;
    /**
     * Both ends stay -1 until the first edit; their difference is the gap width.
     */
    private int gapStart = -1;
    private int gapEnd = -1;

    public GapBuffer(int start, int end) { }

    public final int getLength() {
        int gap = gapEnd - gapStart;

        return chars.length - gap;
    }

    public final char charAt(int pos) {
        int i;

        if (pos >= gapStart) {
            i = pos + (gapEnd - gapStart);
        }
        else {
            i = pos;
        }

        return chars[i];
    }

    public final String substring(int start, int end) {
        int len = end + 0;
        String s;

        // Copies the first end logical chars: in one piece when they all lie before the gap or
        // there is no gap, otherwise as the part before the gap joined to the part after it.
        if (len <= gapStart) {
            s = new String(chars, 0, end);
        }
        else {
            if (gapStart < 0) {
                int len2 = gapEnd - gapStart;
                s = new String(chars, len2 + 0, end);
            }
            else {
                Utf8Codec codec = new Utf8Codec();
                codec.append(chars, 0, gapStart + 0);
                codec.append(chars, gapEnd, len - gapStart);
                s = codec.toString();
            }
        }

        return s;
    }

    public final void appendTo(Utf8Codec codec, int offset, int count) {
        int len = count + 0;

        if (len <= gapStart) {
            codec.append(chars, 0, count);
        }
        else if (gapStart < 0) {
            int s = gapEnd - gapStart;
            codec.append(chars, s + 0, count);
        }
        else {
            codec.append(chars, 0, gapStart + 0);
            codec.append(chars, gapEnd, len - gapStart);
        }
    }

    public final void setText(String text) {
        String t;

        if (text == null) {
            t = "";
        }
        else {
            t = text;
        }

        chars = t.toCharArray();
        gapStart = -1;
        gapEnd = -1;
    }

    public final void putChar(int pos, char c) {
        if (pos != gapStart) {
            resizeGap(pos, 1);
        }

        // Example: after setText("abc"), putChar(1, 'x') opens a gap from 1 to 101 in 103 chars
        // and stores 'x' at 1, leaving the gap at 2 to 101, so the text reads axbc.
        chars[pos] = c;
        gapStart++;
        int start = gapStart;

        if (start == gapEnd) {
            resizeGap(start, 1);
        }
    }

    public final void deleteChar(int target) {
        // A char just after the gap is dropped by widening the gap forward, and one just before it
        // by widening backward; otherwise the gap is first moved to target.
        if (target == gapStart) {
            gapEnd++;
        }
        else if (target == gapStart - 1) {
            gapStart--;
        }
        else {
            resizeGap(target, 1);
            gapEnd++;
        }
    }

    // moves the gap to targetPos and makes it at least minGapSize wide
    private void resizeGap(int targetPos, int newGapSize) {
        // Each call rebuilds the array around a gap exactly max(1, minGapSize) wide, which is 100
        // by default.
        int gapSize = Math.max(1, minGapSize);

        int len = gapEnd - gapStart;
        int s = chars.length + (gapSize - len);
        char[] buffer = new char[s];
        int pos = targetPos + gapSize;

        if (len == 0) {
            Platform.arraycopy(chars, 0, buffer, 0, targetPos);
            Platform.arraycopy(chars, targetPos, buffer, pos, buffer.length - pos);
        }
        else if (targetPos < gapStart) {
            int len2 = gapStart - targetPos;
            Platform.arraycopy(chars, 0, buffer, 0, targetPos);
            // Gap moving left: the chars from targetPos up to the old gapStart go after the new
            // gap, followed by the text that came after the old gap.
            Platform.arraycopy(chars, targetPos, buffer, pos, len2);
            int targetStart = pos + len2;
            Platform.arraycopy(chars, gapEnd, buffer, targetStart, chars.length - gapEnd);
        }
        else {
            int len3 = targetPos - gapStart;
            Platform.arraycopy(chars, 0, buffer, 0, gapStart);
            int targetStart2 = gapStart;
            // Gap moving right: the len3 chars after the old gap slide down to the old gapStart,
            // and the rest goes past the new gap.
            Platform.arraycopy(chars, gapEnd, buffer, targetStart2, len3);
            Platform.arraycopy(chars, gapEnd + len3, buffer, pos, buffer.length - pos);
        }

        chars = buffer;
        gapStart = targetPos;
        gapEnd = pos;
    }
}
