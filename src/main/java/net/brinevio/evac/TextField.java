package net.brinevio.evac;

import mojo.Prototype;

/**
 * Object type 7 of the data; it carries no fields of its own.
 */
public class TextField extends Prototype {
}
