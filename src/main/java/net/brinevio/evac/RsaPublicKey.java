/*
 * Holds an RSA modulus and public exponent as public fields; the no-argument constructor leaves
 * both null for the caller to set.
 */
package net.brinevio.evac;

import java.math.BigInteger;

/**
 * Stores the public RSA key parameters.
 * 
 *
 */
public final class RsaPublicKey
{
	public BigInteger modulus;
	public BigInteger exponent;

	public RsaPublicKey()
	{
	}
	
	public RsaPublicKey(
		BigInteger modulus,
		BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
