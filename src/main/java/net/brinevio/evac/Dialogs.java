/*
 * Builds a ready-made yes/no Dialog and pushes it over the current screen. Its listener acts only
 * on message 1.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Callback;
import mojo.Platform;
import mojo.Prototype;

/**
 * The dialogs the menus open by name.
 */
public final class Dialogs {

    // Asks whether to quit: yes quits the app.
    public static void showExit(Callback cb) {
        Dialog d = new Dialog(2, new String[] {"EXIT", "Do you want to quit the game?"});
        d.setListener(new Prototype() {
            @Override
            public void onMessage(int msg, Object sender, Object data) {
                // No, back and the footer do nothing beyond closing. Yes finishes the activity,
                // and only when the platform context is one.
                if (msg == 1 && Platform.context instanceof android.app.Activity) {
                    ((android.app.Activity) Platform.context).finish();
                }
            }
        });
        Application.current.pushScreen(d);
    }
}
