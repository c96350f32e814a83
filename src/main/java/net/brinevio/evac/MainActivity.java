/*
 * Installs an EvacGame as the platform game before base creation runs.
 */
package net.brinevio.evac;

import android.os.Bundle;

public class MainActivity extends mojo.GameActivity {
	@Override
	public void onCreate(Bundle b) {
		mojo.Platform.game = new EvacGame();
		super.onCreate(b);
	}
}
