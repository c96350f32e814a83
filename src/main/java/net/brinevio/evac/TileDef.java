/*
 * Reads a tile code, then a count, then that many colours from the data reader, in that order.
 */
package net.brinevio.evac;

/**
 * A tile definition of a level: tile code id (1 to 7) holds a piece in one of the colours in
 * variants (ARGB), picked at random on each reset.
 */
final class TileDef {
    int id;
    int[] variants;

    void read(mojo.DataReader reader) {
        id = reader.readInt();
        variants = new int[reader.readInt()];
        for (int i = 0; i < variants.length; i++) {
            variants[i] = reader.readColor();
        }
    }
}
