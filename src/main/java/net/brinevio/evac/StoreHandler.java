/*
 * Each constructor call overwrites instance, so instance holds the handler built most recently.
 */
package net.brinevio.evac;

import mojo.Prototype;

/**
 * The store's handler object (type 11) that the game adds as a purchase listener while the full
 * version is not owned.
 */
public final class StoreHandler extends Prototype
{
    static StoreHandler instance;

    public StoreHandler()
    {
        instance = this;
    }
}
