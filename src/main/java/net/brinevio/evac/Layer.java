/*
 * Marks itself clickable on creation, which both Group.pick and Screen's focus list read. close
 * detaches it from its parent.
 */
package net.brinevio.evac;

/**
 * A clickable group, such as a button: a press on its content fires its command to its listener.
 */
public class Layer extends Group {

    public Layer() {
        setPending(true);
    }

    // takes the layer out of its parent
    public void close() {
        getParent().remove(this);
    }
}
