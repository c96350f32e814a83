/*
 * Reads the catalogue as pairs of strings until the entry ends and builds a Sku from each pair;
 * the name is read before the product id.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

/**
 * The store's catalogue (object type 10): pairs of a product's name and its store product id.
 */
public final class AssetStore extends Prototype
{
    @Override
    public final void load(DataReader in)
    {
        while (in.hasNext())
        {
            new Sku(in.readString(), in.readString());
        }
    }
}
