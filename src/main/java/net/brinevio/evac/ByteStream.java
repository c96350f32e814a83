/*
 * Reads and writes big-endian integers and length-prefixed modified UTF-8 strings over one byte
 * array, moving a single position cursor. Every access first checks the bytes it needs against
 * limit and throws a bare RuntimeException when they would run past it. wrap and reset put the
 * cursor back at 0 and set limit to the given length or to the whole array.
 */
package net.brinevio.evac;

import mojo.Platform;

public final class ByteStream {
    private byte[] buffer;
    /**
     * Index of the next byte to read or write.
     */
    private int position;
    /**
     * Exclusive end of the usable bytes: the capacity, wrap's length, or the array length after
     * reset.
     */
    private int limit;

    public ByteStream() { }

    public ByteStream(int capacity) {
        buffer = new byte[capacity];
        limit = capacity;
    }

    public final void wrap(byte[] data, int offset, int length) {
        buffer = data;
        position = 0;
        limit = length;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getPosition() {
        return position;
    }

    public final void reset() {
        position = 0;
        limit = buffer.length;
    }

    public final void skipLong(int n) {
        // Advances by exactly 8 bytes, with the same bound check as readLong.
        if (position + (8 * 1) > limit) { throw new RuntimeException(); }

        position += 8 * 1;
    }

    public final int readByte() {
        if (position + 1 > limit) { throw new RuntimeException(); }

        // The byte is sign-extended, so values run from -128 to 127.
        return buffer[position++];
    }

    public final int readShort() {
        if (position + 2 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 2;
        byte[] buf = buffer;

        // Only the low byte is masked, so the high byte's sign carries through: FF FE reads as -2.
        return buf[pos + 0] << 8 | buf[pos + 1] & 0xFF;
    }

    public final int readInt() {
        if (position + 4 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 4;
        byte[] buf = buffer;

        return (buf[pos + 0] & 0xFF) << 24
                | (buf[pos + 1] & 0xFF) << 16
                | (buf[pos + 2] & 0xFF) << 8
                | (buf[pos + 3] & 0xFF) << 0;
    }

    public final long readLong() {
        if (position + 8 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 8;
        byte[] buf = buffer;

        // Each byte is widened to long before shifting, since an int shift count of 32 or more
        // would wrap around.
        return (long) (buf[pos + 0] & 0xFF) << 56
                | (long) (buf[pos + 1] & 0xFF) << 48
                | (long) (buf[pos + 2] & 0xFF) << 40
                | (long) (buf[pos + 3] & 0xFF) << 32
                | (long) (buf[pos + 4] & 0xFF) << 24
                | (long) (buf[pos + 5] & 0xFF) << 16
                | (long) (buf[pos + 6] & 0xFF) << 8
                | (long) (buf[pos + 7] & 0xFF) << 0;
    }

    // modified UTF-8 with an unsigned 16-bit length prefix
    public final String readUtf() {
        if (position + 2 > limit) { throw new RuntimeException(); }

        int pos = position;
        // The prefix is consumed before the body is checked, so a failing read leaves position
        // just past the prefix; position reaches the body's end only on success.
        position += 2;
        byte[] buf = buffer;
        // Both prefix bytes are masked, so lengths run from 0 to 65535.
        int len = (buf[pos + 0] & 0xFF) << 8 | buf[pos + 1] & 0xFF;

        if (len == 0) { return ""; }

        int offset = position;
        int end = offset + len;

        if (end > limit) { throw new RuntimeException(); }

        // first pass: count the decoded chars
        int count = 0;
        int k = offset;

        // Sizes the char array without validating anything: lead nibbles 12 and 13 start two-byte
        // forms, 14 starts three-byte forms, and anything else counts as one byte. Bad sequences
        // are caught by the decoding pass.
        while (k < end) {
            count++;
            int lead = buffer[k] & 0xFF;
            k++;

            switch (lead >> 4) {
                case 12, 13 -> k++;
                case 14 -> k += 2;
            }
        }

        char[] destination = new char[count];
        int dest = 0;

        while (offset < end) {
            int lead = buffer[offset] & 0xFF;
            offset++;

            switch (lead >> 4) {
                // Nibbles 0 to 7 are single ASCII bytes; 8 to 11 (continuation bytes used as
                // leads) and 15 fall to the default and throw.
                case 0, 1, 2, 3, 4, 5, 6, 7 -> {
                    destination[dest] = (char) lead;
                    dest++;
                }
                case 12, 13 -> {
                    if (offset + 1 > end) { throw new RuntimeException(); }

                    byte second = buffer[offset];
                    offset++;

                    if ((second & 0xC0) != 128) { throw new RuntimeException(); }

                    // Example: C3 A9 gives 0x29 | (3 << 6) = 0xE9.
                    destination[dest] = (char) (second & 0x3F | (lead & 0x1F) << 6);
                    dest++;
                }
                case 14 -> {
                    if (offset + 2 > end) { throw new RuntimeException(); }

                    byte second = buffer[offset++];
                    byte third = buffer[offset++];

                    if ((second & 0xC0) != 128 || (third & 0xC0) != 128) {
                        throw new RuntimeException();
                    }

                    // Three-byte form: 4 bits come from the lead and 6 from each follower,
                    // covering chars up to 0xFFFF.
                    destination[dest] = (char) ((second & 0x3F) << 6 | (lead & 0xF) << 12 | (third & 0x3F) << 0);
                    dest++;
                }
                default -> throw new RuntimeException();
            }
        }

        position = offset;

        return Platform.newString(destination, 0, destination.length);
    }

    public final void readInts(int[] dest, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // Each int is bounds-checked on its own, so a failure partway leaves the earlier
            // values stored and position moved past them.
            dest[offset + i] = readInt();
        }
    }

    public final void writeByte(int b) {
        if (position >= limit) { throw new RuntimeException(); }

        buffer[position++] = (byte) b;
    }

    public final void writeShort(int value) {
        if (position + 2 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 2;
        byte[] buf = buffer;
        buf[pos + 0] = (byte) (value >> 8 & 0xFF);
        buf[pos + 1] = (byte) (value >> 0 & 0xFF);
    }

    public final void writeInt(int value) {
        if (position + 4 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 4;
        byte[] buf = buffer;
        buf[pos + 0] = (byte) (value >> 24 & 0xFF);
        buf[pos + 1] = (byte) (value >> 16 & 0xFF);
        buf[pos + 2] = (byte) (value >> 8 & 0xFF);
        buf[pos + 3] = (byte) (value >> 0 & 0xFF);
    }

    public final void writeLong(long value) {
        if (position + 8 > limit) { throw new RuntimeException(); }

        int pos = position;
        position += 8;
        byte[] buf = buffer;
        buf[pos + 0] = (byte) (value >> 56 & 0xFF);
        buf[pos + 1] = (byte) (value >> 48 & 0xFF);
        buf[pos + 2] = (byte) (value >> 40 & 0xFF);
        buf[pos + 3] = (byte) (value >> 32 & 0xFF);
        buf[pos + 4] = (byte) (value >> 24 & 0xFF);
        buf[pos + 5] = (byte) (value >> 16 & 0xFF);
        buf[pos + 6] = (byte) (value >> 8 & 0xFF);
        buf[pos + 7] = (byte) (value >> 0 & 0xFF);
    }

    public final void writeUtf(String str) {
        // A null string writes a zero length, which readUtf returns as the empty string.
        if (str == null) { writeShort(0); }
        else {
            int len = str.length();
            int utfLength = 0;

            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);

                // This sizing pass matches the encoding below: 1 byte for 1 to 127, 2 for 0 and
                // for 128 to 2047, and 3 for the rest.
                if (c > 0 && c <= 127) { utfLength++; }
                else if (c == 0 || c >= 128 && c <= 2047) { utfLength += 2; }
                else { utfLength += 3; }
            }

            // Both checks run before any byte is written, so an oversized or non-fitting string
            // leaves the stream untouched.
            if (utfLength > 65535) { throw new RuntimeException(); }
            else if (this.position + 2 + utfLength > limit) { throw new RuntimeException(); }

            // Writes the byte length, not the char length; the body then goes straight into buffer
            // after the 2 prefix bytes, already known to fit.
            writeShort(utfLength);
            int pos = this.position;

            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);

                if (c > 0 && c <= 127) { buffer[pos++] = (byte) c; }
                else if (c == 0 || c >= 128 && c <= 2047) {
                    // Char 0 takes the two-byte form C0 80, so the output never holds a zero byte.
                    buffer[pos++] = (byte) (c >> 6 & 0x1F | 0xC0);
                    buffer[pos++] = (byte) (c & 0x3F | 0x80);
                }
                else {
                    // Surrogate halves are encoded one at a time, three bytes each, because this
                    // branch takes every char from 2048 up.
                    buffer[pos++] = (byte) (c >> 12 & 0xF | 0xE0);
                    buffer[pos++] = (byte) (c >> 6 & 0x3F | 0x80);
                    buffer[pos++] = (byte) (c & 0x3F | 0x80);
                }
            }

            this.position = pos;
        }
    }

    public final void writeInts(int[] values) {
        // The count goes in a 32-bit prefix, as GameScene.readState reads it.
        writeInt(values.length);

        for (int i = 0; i < values.length; i++) {
            writeInt(values[i]);
        }
    }
}
