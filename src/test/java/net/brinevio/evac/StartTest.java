/*
 * Runs the game's Start under Robolectric, calls frames(10), prints the resulting scene's class
 * and the logical size from mojo.Application, then checks that this scene is MainMenuScreen.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startReachesMainMenu()
    {
        Start s = new Start().frames(10);
        System.out.println("scene reached: " + s.scene().getClass().getSimpleName()
                + ", logical size " + mojo.Application.width + "x" + mojo.Application.height);
        assertTrue(s.scene() instanceof MainMenuScreen);
    }
}
