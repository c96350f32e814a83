/*
 * Encrypts or decrypts a byte range with AES over its whole blocks, through one shared path that
 * differs only in mode. A fresh javax.crypto Cipher is built and keyed on every call.
 */
package net.brinevio.evac;

import javax.crypto.spec.SecretKeySpec;

/**
 * AES over whole 16-byte blocks (no padding), so the output has the length of the input and may
 * be written over it. Bytes after the last whole block are copied as they are.
 */
public final class Cipher
{
    private static final int BLOCK = 16;

    private final SecretKeySpec key;

    /** The first 16 bytes of key are the AES key. */
    public Cipher(byte[] key)
    {
        // A key shorter than 16 bytes makes SecretKeySpec throw.
        this.key = new SecretKeySpec(key, 0, 16, "AES");
    }

    /** Rounds size up to a whole number of blocks. */
    public static int paddedSize(int size)
    {
        // 20 becomes 32, while 16 stays 16 and 0 stays 0.
        return (size + BLOCK - 1) / BLOCK * BLOCK;
    }

    public final void encrypt(byte[] src, int offset, int length, byte[] dst, int dstOffset)
    {
        run(javax.crypto.Cipher.ENCRYPT_MODE, src, offset, length, dst, dstOffset);
    }

    public final void decrypt(byte[] src, int offset, int length, byte[] dst, int dstOffset)
    {
        run(javax.crypto.Cipher.DECRYPT_MODE, src, offset, length, dst, dstOffset);
    }

    private void run(int mode, byte[] src, int offset, int length, byte[] dst, int dstOffset)
    {
        try
        {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, key);
            // With a length of 20, 16 bytes go through AES and the last 4 are copied.
            int whole = length / BLOCK * BLOCK;
            System.arraycopy(src, offset + whole, dst, dstOffset + whole, length - whole);
            // The tail copy and the block pass touch separate byte ranges, so running in place
            // keeps both parts intact.
            c.doFinal(src, offset, whole, dst, dstOffset);
        }
        catch (java.security.GeneralSecurityException ex)
        {
            // Missing algorithms and bad keys become unchecked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
