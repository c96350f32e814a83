package net.brinevio.evac;

import mojo.Prototype;

/**
 * Object type 9 of the data; it carries no fields of its own.
 */
public class MessageBox extends Prototype {
}
