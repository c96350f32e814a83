/*
 * Checks the text object table. DataReader parses entries written as an id, then a braced list
 * that begins with a type number. Prototype.loadAll builds each object through
 * Application.current.createObject and lets it read its own fields, and Prototype.lookup finds the
 * object by id. Thing reads to its last field, and Small stops after one, so both ways a load can
 * end are covered.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import mojo.Application;
import mojo.DataReader;
import mojo.Prototype;

import org.junit.Test;

public class DataReaderTest
{
    /** Type 1: a number, a string, an optional child object and optional numbers. */
    static class Thing extends Prototype
    {
        int n, extra;
        String text;
        Prototype child;

        @Override
        public void load(DataReader r)
        {
            n = r.readInt();
            text = r.readString();
            // hasNext gates the optional fields: in entry 1001 the nested braces become the child,
            // then 3 and 4 are added to make extra 7.
            if (r.hasNext()) child = r.readObject();
            while (r.hasNext()) extra += r.readShort();
        }
    }

    /** Type 2: reads only its first field; the rest is passed over. */
    static class Small extends Prototype
    {
        int color;

        @Override
        public void load(DataReader r)
        {
            // Only the color is read, so in the child of 1001 the 9 9, the nested object and the
            // string are passed over, and the parent resumes at 3.
            color = r.readColor();
        }
    }

    @Test
    public void objectTableLoadsAndIsFoundById()
    {
        // createObject turns the type number at the start of each braced list into an object: 1
        // becomes a Thing, any other number a Small.
        Application.current = new Application() {
            @Override
            public Prototype createObject(int type)
            {
                return type == 1 ? new Thing() : new Small();
            }
        };
        // The quoted string keeps its escaped quotes and newline. A # inside quotes is text, while
        // a # outside quotes starts a comment that runs to the end of the line.
        Prototype.loadAll(new DataReader(
                "# a small table\n"
                + "1001 { 1 -5 \"say \\\"hi\\\"\\n#not a comment\" { 2 0xff00ff00 9 9 { 2 1 } \"x\" } 3 4 }\n"
                + "1002 { 1 0x10 \"plain\" }   # trailing comment\n"
                + "1003 { 2 0xffffffff }\n"));

        Thing a = (Thing) Prototype.lookup(1001);
        assertEquals(1001, a.id);
        assertEquals(-5, a.n);
        assertEquals("say \"hi\"\n#not a comment", a.text);
        assertEquals(0xff00ff00, ((Small) a.child).color);
        assertEquals(7, a.extra);

        Thing b = (Thing) Prototype.lookup(1002);
        assertEquals(16, b.n);
        assertNull(b.child);
        // 0xffffffff read as a color is the int -1.
        assertEquals(-1, ((Small) Prototype.lookup(1003)).color);
        // lookup returns the same loaded object on every call, and null for an id the table never
        // held.
        assertSame(a, Prototype.lookup(1001));
        assertNull(Prototype.lookup(1004));
    }
}
