/*
 * Computes a keyed hash over streamed bytes by wrapping a Digest in an inner and an outer padded
 * pass. The constructor derives both 64-byte pads from the key and primes the digest with the
 * inner pad. update feeds message bytes; sign closes the inner hash, hashes it behind the outer
 * pad, writes the result and primes the digest again for the next message.
 */
package net.brinevio.evac;

import mojo.Platform;

/**
 * Keyed <i>message authentication code</i> implementation.
 * 
 *
 */
public final class Hmac extends Authenticator
{
	private Digest digest;
	private byte[] blockData;
    private byte[] innerPad;
    private byte[] outerPad;
	
	public Hmac(Digest algorithm, byte[] key)
	{
		digest = algorithm;
		blockData = new byte[digest.getDigestLength()];
				
		// Keys longer than a block are hashed first.
		if (key.length > 64)
		{
	        digest.reset();
	        digest.update(key);
	        digest.finish(blockData, 0);
	        key = blockData;
	    }

        // New arrays start zeroed, so a key shorter than 64 bytes is padded with zeros before the
        // XOR.
        innerPad = new byte[64];
        outerPad = new byte[64];

        Platform.arraycopy(key, 0, innerPad, 0, key.length);
        Platform.arraycopy(key, 0, outerPad, 0, key.length);

        for (int i = 0; i < 64; i++)
        {
        	innerPad[i] = (byte) (innerPad[i] ^ 0x36);
			outerPad[i] = (byte) (outerPad[i] ^ 0x5c);
        }

        resetInner();
	}

	public final int getSignatureLength()
	{
		return digest.getDigestLength();
	}

	private void resetInner()
	{
		digest.reset();
		digest.update(innerPad);
	}
	
	public final void update(byte[] block, int offset, int length)
	{
		digest.update(block, offset, length);
	}

	public final void sign(byte[] buf, int idx)
	{
		digest.finish(blockData, 0);

        digest.update(outerPad);
        digest.update(blockData);
        digest.finish(blockData, 0);
        Platform.arraycopy(blockData, 0, buf, idx, blockData.length);

        resetInner();
	}

	public final boolean verify(byte[] buf)
	{
        return Resources.constantTimeEquals(buf, computeSignature());
    }
}
