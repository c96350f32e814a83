/*
 * Gives the game static access to Android services: settings in shared preferences, save records
 * as files, hardware features, the clock, device identity, network state, vibration and display
 * size. Almost every method reads the static context, so that field must be set before the first
 * call. Work from other threads reaches the game thread through queue, which collects runnables
 * under a lock until runQueued drains them once a frame. setSurfaceSize stores the surface size
 * and then re-reads the display metrics, so screenWidth and screenDpi follow every surface change.
 */
package mojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Device services over Android: settings, save records, features, time, threads, display.
 *
 * Feature ids (hasFeature), as the callers use them:
 *  3  TV (leanback): remote mode, no touch controls
 *  4  keys to play with: a d-pad or keyboard, or a gamepad
 *  5  touchscreen
 *  7  vibrator
 *  12 NVIDIA SHIELD (overscan option, SHIELD intro)
 *  13 Google services on the device (the session item and its timer)
 *  16 gamepad (the gamepad intro on a TV)
 */
public final class Platform
{
	/**
	 * Set this before calling any method below that reads it.
	 */
	public static Context context;
	public static Application game;
	public static Log log = new Log();

	/** Trial mode holds until the full version is owned. */
	public static boolean trialMode = true;

	public static final Cursor cursor = new Cursor();

	private static final ArrayList<Runnable> queued = new ArrayList<Runnable>();
	private static int surfaceWidth, surfaceHeight, displayWidth, displayDpi;
	private static boolean overscan;
	static mojo.iap.PurchaseService purchaseService;

	/** The mouse pointer; Android shows it by itself. */
	public static final class Cursor
	{
		public void show()
		{
		}
	}

	private static SharedPreferences settings()
	{
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Ids that were never set read as 0; id 3, for example, is stored under the key "setting3".
	 */
	public static int getSetting(int id)
	{
		return settings().getInt("setting" + id, 0);
	}

	public static void setSetting(int id, int value)
	{
		// apply writes the change to disk asynchronously, while the next getSetting already sees
		// the new value.
		settings().edit().putInt("setting" + id, value).apply();
	}

	private static File recordFile(int slot)
	{
		// Slot 2, for example, is the file "record2" in the app's private files directory.
		return new File(context.getFilesDir(), "record" + slot);
	}

	/** The record stored in a slot, or null when the slot is empty. */
	public static byte[] readRecord(int slot)
	{
		File f = recordFile(slot);
		// A missing or empty file means the slot holds no record.
		if (!f.isFile() || f.length() == 0) return null;
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				return Util.readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException ex)
		{
			// A read error also gives null, so callers see it as an empty slot.
			return null;
		}
	}

	public static void writeRecord(int slot, byte[] b, int offset, int length)
	{
		try
		{
			// Opening the stream truncates any earlier record in the slot, so the write replaces
			// it whole.
			FileOutputStream out = new FileOutputStream(recordFile(slot));
			try
			{
				out.write(b, offset, length);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException ex)
		{
			// Write failures surface as unchecked exceptions instead of being dropped.
			throw new RuntimeException(ex);
		}
	}

	/** SHA-1 of the bytes. */
	public static byte[] digest(byte[] b, int offset, int length)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(b, offset, length);
			// The result is always 20 bytes long.
			return md.digest();
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static boolean hasFeature(int feature)
	{
		PackageManager pm = context.getPackageManager();
		switch (feature)
		{
			case 3: return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
			case 4:
				Configuration c = context.getResources().getConfiguration();
				// A d-pad navigation setting or a QWERTY keyboard counts, and so does a declared
				// gamepad feature.
				return c.navigation == Configuration.NAVIGATION_DPAD || c.keyboard == Configuration.KEYBOARD_QWERTY
						|| pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD);
			case 5: return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
			case 7:
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// getSystemService can return null, which counts as no vibrator.
				return v != null && v.hasVibrator();
			case 12: return pm.hasSystemFeature("com.nvidia.feature.shield");
			case 13: return pm.hasSystemFeature("com.google.android.feature.GOOGLE_EXPERIENCE");
			case 16: return pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD);
		}
		// Ids not handled above always read as absent.
		return false;
	}

	public static String getDeviceName()
	{
		return Build.MODEL;
	}

	public static String getDeviceId()
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/** The time the app was first installed (0 when unknown); reminders count from it. */
	public static long getReminderTime()
	{
		try
		{
			// Milliseconds since the epoch, as the package manager records it.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return 0;
		}
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int count)
	{
		System.arraycopy(src, srcPos, dst, dstPos, count);
	}

	public static String newString(char[] c, int offset, int count)
	{
		return new String(c, offset, count);
	}

	public static boolean stringsEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static int hash(Object o)
	{
		return o == null ? 0 : o.hashCode();
	}

	/** Runs the task on the game thread at the next frame. */
	public static void post(Task t)
	{
		// A Task is a Runnable, so it goes on the same queue as any other work.
		queue(t);
	}

	/** Runs r on the game thread at the next frame. */
	public static void queue(Runnable r)
	{
		// The lock lets other threads add work while the game thread drains the list.
		synchronized (queued)
		{
			queued.add(r);
		}
	}

	static void runQueued()
	{
		Runnable[] all;
		synchronized (queued)
		{
			// The list is copied and cleared under the lock, and the copy is run outside it. Tasks
			// queued while these run therefore wait for the next frame, queue never blocks behind
			// a running task, and each task runs once.
			all = queued.toArray(new Runnable[queued.size()]);
			queued.clear();
		}
		for (Runnable r : all) r.run();
	}

	public static void runInBackground(Runnable r)
	{
		// Each call starts a fresh thread; results should come back through queue to reach the
		// game thread.
		new Thread(r).start();
	}

	public static boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the device reads as offline.
		NetworkInfo n = cm != null ? cm.getActiveNetworkInfo() : null;
		return n != null && n.isConnected();
	}

	/** The handle of sound asset id, for Util.open. */
	public static String resource(int id)
	{
		// Application.assetName maps the id to the asset's name; the handle returned is a file
		// path.
		return extract(Application.assetName(id));
	}

	/** The music player: the asset opened as a sound of the given kind (0). */
	public static Sound createPlayer(int kind, String asset)
	{
		return Util.open(kind, extract(asset));
	}

	/** Copies an asset to the cache, where the players read files, and gives its path. */
	private static String extract(String asset)
	{
		// The file keeps the asset's relative path under the cache directory, so its parent
		// folders are created first.
		File f = new File(context.getCacheDir(), asset);
		try
		{
			f.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(asset);
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				// The copy runs on every call and overwrites any earlier one.
				out.write(Util.readAll(in));
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (IOException ex)
		{
			// The asset name goes into the message so that a failed open can be traced.
			throw new RuntimeException("cannot open " + asset, ex);
		}
		return f.getPath();
	}

	/** Vibrates for ms milliseconds where the device has a vibrator. */
	public static void vibrate(int ms)
	{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null && v.hasVibrator()) v.vibrate(ms);
	}

	/** The store's purchase service that the start made (GameActivity). */
	public static mojo.iap.PurchaseService getPurchaseService()
	{
		return purchaseService;
	}

	/** Draws inside a border on TVs that crop the picture's edges. */
	public static void setOverscan(boolean on)
	{
		overscan = on;
	}

	static boolean getOverscan()
	{
		return overscan;
	}

	/** Size of the drawing surface in pixels. */
	public static int getWidth()
	{
		return surfaceWidth;
	}

	public static int getHeight()
	{
		return surfaceHeight;
	}

	static void setSurfaceSize(int w, int h)
	{
		surfaceWidth = w;
		surfaceHeight = h;
		// refresh follows so that the display metrics match the new surface.
		refresh();
	}

	/** Width of the display in pixels. */
	public static int screenWidth()
	{
		return displayWidth;
	}

	public static int screenDpi()
	{
		return displayDpi;
	}

	/** Re-reads the display metrics. */
	public static void refresh()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The longer side is kept, so the value is the same in portrait and landscape: 1080 by
		// 1920 gives 1920.
		displayWidth = Math.max(dm.widthPixels, dm.heightPixels);
		displayDpi = dm.densityDpi;
	}
}
