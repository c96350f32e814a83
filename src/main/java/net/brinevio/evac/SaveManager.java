/*
 * Keeps a save record per slot, encrypted with a key derived from a digest of the device id.
 * prepareWrite rewinds the shared buffer, skips 8 header bytes and writes format byte 5; the
 * caller then writes its payload. save fills in the header and encrypts and writes the whole
 * buffer. load reads a record, decrypts it unless it starts with the magic, checks the magic,
 * length and checksum, and returns the buffer positioned after the format byte, or null.
 */
package net.brinevio.evac;

import mojo.Platform;

public final class SaveManager
{
    // Header: magic (2), length (2), checksum (4), then the format byte
    private static final int SAVE_MAGIC = 0xFACF;

    private Cipher cipher;
    public int version;

    private ByteStream buffer;
    private byte[] data;

    public SaveManager(final int slot)
    {
        byte[] key = Resources.getBytes("evac" + Platform.getDeviceId());
        key = Platform.digest(key, 0, key.length);
        this.cipher = new Cipher(key);
        // The buffer holds 1024 bytes rounded by Cipher.paddedSize, and load refuses any record
        // longer than this.
        final int size = Cipher.paddedSize(1024);
        this.buffer = new ByteStream(size);
        this.data = this.buffer.getBuffer();
    }

    public final ByteStream prepareWrite()
    {
        this.buffer.wrap(this.data, 0, this.data.length);
        this.buffer.skipLong(8);
        this.buffer.writeByte(5);
        return this.buffer;
    }

    public final void save(final int slot)
    {
        final int len = this.buffer.getPosition();

        // The checksum covers the format byte and payload from offset 8 up to len, but not the
        // header.
        final int hash = Resources.checksum(this.data, 8, len - 8);

        // Rewinding lets the header overwrite the 8 skipped bytes; len counts those bytes too.
        this.buffer.reset();
        this.buffer.writeShort(SAVE_MAGIC);
        this.buffer.writeShort(len);
        this.buffer.writeInt(hash);

        // The full buffer is encrypted and written, and load later relies on the stored length to
        // limit the checksum.
        this.cipher.encrypt(this.data, 0, this.data.length, this.data, 0);
        Platform.writeRecord(slot, this.data, 0, this.data.length);
    }

    public final ByteStream load(final int slot)
    {
        // version stays -1 on every null return.
        this.version = -1;

        byte[] bytes = Platform.readRecord(slot);
        if (bytes == null)
        {
            return null;
        }

        final int len = bytes.length;
        final int minLength = 8; // 2 + 2 + 4
        if ((len < minLength) || (len > this.data.length))
        {
            return null;
        }

        // A record whose first two bytes equal the magic is taken as plain data; anything else is
        // decrypted first.
        final int version = (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
        if (version != SAVE_MAGIC)
        {
            this.cipher.decrypt(bytes, 0, len, this.data, 0);
        }
        else
        {
            // Unencrypted data, copy as is
            Platform.arraycopy(bytes, 0, this.data, 0, len);
        }

        this.buffer.wrap(this.data, 0, len);

        final int save_version = this.buffer.readShort() & 0xFFFF;
        if (save_version != SAVE_MAGIC)
        {
            return null;
        }

        final int totalLen = this.buffer.readShort() & 0xFFFF;
        // The stored length may be shorter than the record, since save writes the whole buffer,
        // but it may not be longer.
        if (len < totalLen)
        {
            return null;
        }

        final int expectedHash = this.buffer.readInt();
        final int crc = Resources.checksum(this.data, 8, totalLen - 8);
        if (crc != expectedHash)
        {
            return null;
        }

        // The format byte written by prepareWrite ends up in version.
        this.version = this.buffer.readByte() & 0xFF;

        return this.buffer;
    }
}
