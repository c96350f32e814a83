package net.brinevio.evac;

import mojo.Prototype;

/**
 * Type 43 of the data; nothing reads one.
 */
public final class Counter extends Prototype {
}
