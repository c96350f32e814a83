/*
 * Delivers an event later rather than at once: post packs the target, code and payload into a Task
 * handed to Platform.post, and run then calls target.onEvent with them.
 */
package net.brinevio.evac;

import mojo.EventTarget;
import mojo.Platform;
import mojo.Task;

public final class DeferredCall extends Task {
    private EventTarget target;
    private int code;
    private Object payload;

    public static void post(EventTarget target, int code, Object payload) {
        DeferredCall r = new DeferredCall();
        r.target = target;
        r.code = code;
        r.payload = payload;
        Platform.post(r);
    }

    @Override
    public final void run() {
        target.onEvent(code, payload);
    }
}
