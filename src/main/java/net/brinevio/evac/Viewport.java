package net.brinevio.evac;

import mojo.Prototype;

/**
 * Type 45 of the data; nothing reads one.
 */
public final class Viewport extends Prototype {
}
