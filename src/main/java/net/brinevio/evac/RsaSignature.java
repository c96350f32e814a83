package net.brinevio.evac;

import java.math.BigInteger;

import mojo.Platform;

/**
 * Implements signature verification using a trusted public key.
 * 
 * Encoding procedure:
 *  pad( prefix + hash(data) ) ^ exp % modulus
 *  
 *  Verification procedure:
 *  sign ^ exp % modulus == pad( prefix + hash(data) )
 *  
 *  
 * 
 *
 */
public final class RsaSignature
	extends Authenticator
{
	/* ASN.1 prefix arrays */
	private static final byte[] MD2_PREFIX =
	   { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte)0x86,
	     (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };

	private static final byte[] MD5_PREFIX =
	   { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48,
	     (byte)0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

	private static final byte[] SHA1_PREFIX =
	   { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
	     0x05, 0x00, 0x04, 0x14 };

	private static final byte[] SHA256_PREFIX =
	   { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
	     0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private static final byte[] SHA384_PREFIX =
	   { 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
	     0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
	
	private static final byte[] SHA512_PREFIX =
	   { 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
	     0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };

	private Digest digest;
	private byte[] prefix;
	private RsaPublicKey publicKey;
	private RsaPrivateKey privateKey;
	
	/**
	 * Contructs a new signature verifier.
	 * 
	 * @param digest the message digest.
	 * @param key1 the public key.
	 * @param key2 ignored.
	 */
	public RsaSignature(
		Digest digest, RsaPublicKey key1, RsaPrivateKey key2)
	{
		this.digest = digest;

		// The name must match exactly; any other algorithm throws IllegalArgumentException.
		String name = digest.getAlgorithm();
		if (name.equals("MD2"))
		{
			prefix = MD2_PREFIX;
		}
		else
		if (name.equals("MD5"))
		{
			prefix = MD5_PREFIX;
		}
		else
		if (name.equals("SHA-1"))
		{
			prefix = SHA1_PREFIX;
		}
		else
		if (name.equals("SHA-256"))
		{
			prefix = SHA256_PREFIX;
		}
		else
		if (name.equals("SHA-384"))
		{
			prefix = SHA384_PREFIX;
		}
		else
		if (name.equals("SHA-512"))
		{
			prefix = SHA512_PREFIX;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		publicKey = key1;
		// The second key is ignored, so sign always throws IllegalStateException.
		privateKey = null;
	}
	
	/**
	 * Returns the signature block length in bytes.
	 */
	public final int getSignatureLength()
	{
		int bits = 0;
		if (publicKey != null)
		{
			bits = publicKey.modulus.bitLength();
		}
		else if (privateKey != null)
		{
			// The private key carries no modulus.
			bits = ((BigInteger) null).bitLength();
		}
		// Rounds bits up to bytes: 2047 or 2048 bits give 256. With no key this gives 0.
		return (bits + 7) / 8;
	}

	public final void update(byte[] block, int offset, int length)
	{
		digest.update(block, offset, length);
	}

	public final void sign(byte[] buf, int idx)
	{
		if (privateKey == null)
		{
			throw new IllegalStateException();
		}
		BigInteger N = null;
		int length = (N.bitLength() + 7) / 8;
		byte[] padded = pkcs1Pad(prefix, digest.digest(), length);
		byte[] sign = modPowOctets(padded, null, null);
		Platform.arraycopy(sign, 0, buf, 0, sign.length);
	}

	/**
	 * Verifies a message signature.
	 */
	public final boolean verify(byte[] signature)
	{
		if (publicKey == null)
		{
			throw new IllegalStateException();
		}
		// A signature of the wrong length is rejected before the digest is finished.
		int length = (publicKey.modulus.bitLength() + 7) / 8;
		if (signature.length != length)
		{
			return false;
		}
		try
		{
			// The message hash is finished only once the length check has passed.
			byte[] hash = digest.digest();
			byte[] prefix = this.prefix;
			byte[] modPow = modPowOctets(
					signature, publicKey.modulus, publicKey.exponent);
			byte[] padded = pkcs1Pad(prefix, hash, length);
			// Compares the whole block at constant time.
			if (!Resources.constantTimeEquals(modPow, padded))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a signature not below the modulus or a block too short for the
			// padding, counts as a mismatch.
			return false;
		}
		return true;
	}
	
	/**
	 * Computes the expression num = base^exp % mod
	 * and writes the result to an octet buffer.
	 * 
	 * @return the buffer.
	 */
	private static byte[] modPowOctets(byte[] block, BigInteger modulus, BigInteger exponent)
	{
		BigInteger base = new BigInteger(1, block);
		// The input must be less than the modulus.
		if (base.compareTo(modulus) >= 0)
		{
			throw new IllegalStateException();
		}
		BigInteger nn = base.modPow(exponent, modulus);
		int len = modulus.bitLength();
		int olen = (len + 7) >> 3;
		// toByteArray may prepend a zero sign byte or drop leading zeros. For a 2048-bit modulus,
		// 257 or 255 bytes become 256.
		byte[] buf = nn.toByteArray();
		int elen = buf.length;
		if (elen != olen)
		{
			/* Either a sign byte was prepended,
			 * or leading zero bytes were dropped. */
			if ((elen == olen + 1) && (buf[0] == 0))
			{
				// Strip the leading zero byte.
				byte[] area = new byte[olen];
				Platform.arraycopy(buf, 1, area, 0, olen);
				buf = area; 
			}
			else
			{
				// Zero-pad on the left.
				byte[] area = new byte[olen];
				Platform.arraycopy(buf, 0, area, olen - elen, elen);
				buf = area;
			}
		}
		return buf;
	}

	/**
	 * Produces a PKCS#1 padded signature of a message.
	 */
	private static byte[] pkcs1Pad(byte[] prefix, byte[] digest, int len1)
	{
		int len2 = prefix.length + digest.length;

		/* RFC requires that the padding block be
		 * at least 8 bytes long (plus 3 prelude). */
		if (len1 < (len2 + 11))
		{
			throw new IllegalArgumentException("emLen too short");
		}
	
		/* Pad the buffer */
		byte[] out = new byte[len1];
		// Layout: 00 01, FF padding, 00, prefix, digest.
		out[0] = 0;
		out[1] = 1;
		int i = 2;
		// With len1 256 and prefix plus digest totalling 51 bytes, padLen is 202 (2 + 202 + 1 + 51
		// = 256).
		int padLen = len1 - len2 - 3;
		for (int j = 0; j < padLen; j++)
		{
			out[i++] = (byte) 0xFF;
		}
		out[i++] = 0;
		Platform.arraycopy(prefix, 0, out, i, prefix.length);
	
		/* Copy digest */
		Platform.arraycopy(digest, 0, out, i + prefix.length, digest.length);
	
		return out;
	}
}
