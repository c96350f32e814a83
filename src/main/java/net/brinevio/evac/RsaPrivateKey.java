package net.brinevio.evac;

/**
 * Private RSA key placeholder; holds no parameters.
 * 
 *
 */
public final class RsaPrivateKey
{
}
