package net.brinevio.evac;

import mojo.Prototype;

/**
 * Type 40 of the data; nothing reads one.
 */
public final class Overlay extends Prototype {
}
