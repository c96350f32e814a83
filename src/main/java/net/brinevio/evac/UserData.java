/*
 * Holds the player's name, and the constructor makes each new record current. read and write move
 * the name through a ByteStream as one UTF string, so the two must stay in the same order.
 */
package net.brinevio.evac;

/**
 * The player's own record, kept in save slot 4.
 */
public final class UserData
{
    public static UserData current;

    public String name;

    public UserData(String name)
    {
        this.name = name;
        current = this;
    }

    /** An empty slot (null) keeps the defaults. */
    public final void read(ByteStream stream)
    {
        if (stream != null)
        {
            name = stream.readUtf();
        }
    }

    public final void write(ByteStream stream)
    {
        stream.writeUtf(name);
    }
}
