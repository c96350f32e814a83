/*
 * Checks SaveManager's round trip and its refusals, and the game's saving across starts. setUp
 * ties Platform to the Robolectric application and fixes ANDROID_ID, on which the records depend.
 * write stores a record through a 1024-byte SaveManager and loading decodes the same values; a
 * changed ANDROID_ID or one flipped bit makes the load give nothing, and the game keeps its
 * defaults.
 */
package net.brinevio.evac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import mojo.Application;
import mojo.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveTest
{
    @Before
    public void setUp()
    {
        Platform.context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(Platform.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static void write()
    {
        // prepareWrite hands out the stream to fill; nothing reaches storage until save(0) writes
        // slot 0.
        SaveManager m = new SaveManager(1024);
        ByteStream s = m.prepareWrite();
        s.writeInt(12345);
        s.writeUtf("evac");
        s.writeInts(new int[] { 7, 8, 9 });
        m.save(0);
    }

    @Test
    public void saveReadsBack()
    {
        write();
        byte[] record = Platform.readRecord(0);
        // The stored record is the full 1024 bytes, whatever was written.
        assertEquals(1024, record.length);
        // stored encrypted: the magic is not in the clear
        assertEquals(false, (record[0] & 0xff) == 0xFA && (record[1] & 0xff) == 0xCF);

        SaveManager m = new SaveManager(1024);
        ByteStream s = m.load(0);
        assertNotNull(s);
        assertEquals(5, m.version);
        assertEquals(12345, s.readInt());
        assertEquals("evac", s.readUtf());
        // the count is read as GameScene.readState reads it
        int[] v = new int[s.readInt()];
        s.readInts(v, 0, v.length);
        assertArrayEquals(new int[] { 7, 8, 9 }, v);
    }

    /** Pausing saves; a new start restores; a damaged record is ignored and the defaults hold. */
    @Test
    public void pauseSavesAndANewStartRestoresUnlessTheRecordIsDamaged()
    {
        Start s = new Start();
        // Two settings, a flag and the unlock mask are moved off their defaults, so both the
        // restore and the later fallback show.
        Platform.setSetting(0, 30);
        Platform.setSetting(1, 70);
        EvacGame.instance.refreshMusic();
        Application.current.setFlag(4, false);
        GameScene.current.unlockMask = 1;
        s.pause();

        new Start();
        assertEquals(30, Platform.getSetting(0));
        assertEquals(70, Platform.getSetting(1));
        assertFalse(Application.current.getFlag(4));
        assertEquals(1L, GameScene.current.unlockMask);

        byte[] record = Platform.readRecord(0);
        // Flipping one bit at byte 20 damages the record; the next start refuses it and the
        // defaults return: 100 for both settings, flag 4 on, mask 0.
        record[20] ^= 1;
        Platform.writeRecord(0, record, 0, record.length);
        new Start();
        assertEquals(100, Platform.getSetting(0));
        assertEquals(100, Platform.getSetting(1));
        assertTrue(Application.current.getFlag(4));
        assertEquals(0L, GameScene.current.unlockMask);
    }

    @Test
    public void foreignRecordIsRefused()
    {
        write();
        // Changing ANDROID_ID after the write makes the same record load as null.
        Settings.Secure.putString(Platform.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        assertNull(new SaveManager(1024).load(0));
    }
}
