/*
 * Reads strings from the data reader until it runs out and keeps them, in order, in lines; an
 * entry with no strings gives an empty array. toString joins the lines with newline characters.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

/**
 * Lines of text from the data: { 46 "line" "line" ... }.
 */
public class Strings extends Prototype {
    public String[] lines;

    @Override
    public void load(DataReader r) {
        java.util.ArrayList<String> l = new java.util.ArrayList<String>();
        while (r.hasNext()) { l.add(r.readString()); }
        lines = l.toArray(new String[l.size()]);
    }

    // the lines, one text
    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
