/*
 * A screen combined with a due check. register stores a listener and clears told. reset compares
 * the current time with the platform reminder time and calls the listener once per registration
 * when the time falls in the window. onBuild lays out two lines from Strings 81 and string 80.
 * register must be called before reset can fire.
 */
package net.brinevio.evac;

import mojo.Platform;
import mojo.Prototype;

/**
 * The reminder timer. It runs from the reminder time (Platform.getReminderTime) and is due from
 * the first day after it up to the tenth. Once due it tells its listener (message 1), and its
 * screen shows the reminder (Strings 81 and string 80).
 */
public final class Timer extends Screen {
    static Timer instance = new Timer();

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Prototype listener;
    private boolean told;

    // the listener is told once the timer is due
    void register(Prototype l) {
        listener = l;
        told = false;
    }

    // looks at the timer again: the first time it is due, the listener hears message 1
    void reset() {
        long when = Platform.getReminderTime();
        // A reminder time of zero or less counts as not set and never fires.
        if (!told && when > 0 && isDue(Platform.currentTimeMillis(), when, 1, 10)) {
            told = true;
            listener.onMessage(1, this, null);
        }
    }

    /** True from the first to the last day after when (the last not included), both in days. */
    static boolean isDue(long now, long when, int first, int last) {
        // Counts whole days, rounded toward zero. Example: 36 hours after when gives 1, which is
        // due for first 1 and last 10; ten days gives 10, which is already past the window.
        long days = (now - when) / DAY;
        return days >= first && days < last;
    }

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        String[] lines = ((Strings) Prototype.lookup(81)).lines;
        addText(page, lines[0], MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        TextBox text = addText(page, lines[1], MenuStyle.textFont, MenuStyle.titleColor, Point.create(0, 1));
        text.setMultiline(true);
        addText(page, EvacGame.instance.getString(80), MenuStyle.footerFont, MenuStyle.titleColor, Point.create(0, 1));
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
