package net.brinevio.evac;

import mojo.Prototype;

/**
 * Type 42 of the data; nothing reads one.
 */
public final class Trigger extends Prototype {
}
