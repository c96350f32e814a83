/*
 * Collects dialogs while a menu is entered and pushes them all at once. The list is cleared
 * afterwards, so each dialog shows only once.
 */
package net.brinevio.evac;

import java.util.ArrayList;

import mojo.Application;

/**
 * The dialogs to show on entering a menu, one over the other.
 */
public final class DialogQueue {
    private final ArrayList<Dialog> dialogs = new ArrayList<Dialog>();

    public void add(Dialog d) {
        dialogs.add(d);
    }

    // pushes the queued dialogs, the first on top
    void showNext() {
        // Example: [A, B] pushes B and then A, so A is on top and closing it reveals B.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Application.current.pushScreen(dialogs.get(i));
        }
        dialogs.clear();
    }
}
