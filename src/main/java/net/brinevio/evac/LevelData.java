/*
 * Holds a level grid's width, height and one tile code per cell, read from the stream in that
 * order.
 */
package net.brinevio.evac;

public final class LevelData extends mojo.Prototype {
    public int width;

    public int height;

    public byte[] tileCodes;

    @Override
    public final void load(mojo.DataReader reader) {
        this.width = reader.readInt();
        this.height = reader.readInt();
        this.tileCodes = reader.readBytes();
    }
}
