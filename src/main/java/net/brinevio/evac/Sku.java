/*
 * Keeps a registry of every Sku that is built, since the constructor adds each one to a shared
 * list. It looks products up in that list by game name or by store product id, with linear scans
 * through Platform.stringsEqual.
 */
package net.brinevio.evac;

import java.util.ArrayList;

import mojo.Platform;

/**
 * A product the game sells: its name in the game ("trial": the full version that ends the trial) and
 * its product id in the store. The AssetStore object of the game data lists them.
 */
public final class Sku
{
    private static final ArrayList<Sku> all = new ArrayList<Sku>();

    public final String name;
    public final String productId;

    Sku(String name, String productId)
    {
        this.name = name;
        this.productId = productId;
        all.add(this);
    }

    /** The product named name, or null. */
    public static Sku get(String name)
    {
        for (Sku s : all)
        {
            // The scan returns the first match in build order, so a name given twice resolves to
            // the product built earlier.
            if (Platform.stringsEqual(name, s.name)) return s;
        }
        return null;
    }

    /** The product with the store's product id, or null for a product the game does not sell. */
    public static Sku find(String productId)
    {
        for (Sku s : all)
        {
            if (Platform.stringsEqual(productId, s.productId)) return s;
        }
        return null;
    }
}
