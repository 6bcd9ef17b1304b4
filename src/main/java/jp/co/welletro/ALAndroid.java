/*
 * Static bridge from the app to Android services: pooled HTTP worker threads, a slot table of
 * WebSocket clients, one screen wake lock, storage paths, device and locale queries, browser and
 * mail intents, sample rate and vibration. HTTP workers and WebSocket clients are addressed by
 * integer index, and the static lists keep those indexes stable for the life of the process.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Library for Android platform.
 */
public class ALAndroid {
	/**
	 * Threads are only ever appended, so entry i is always the thread constructed with index i.
	 */
	private static ArrayList<ALHttpThread> _HttpThreadList = new ArrayList<ALHttpThread>();
	private static PowerManager.WakeLock _WakeLock = null;
	/**
	 * A freed slot holds null instead of being removed, so the indexes of live clients never
	 * shift.
	 */
	private static ArrayList<ALWebSocketClient> _WebSocketList = new ArrayList<ALWebSocketClient>();

	// Get HTTP.
	public static void GetHttp(String url, int id) {
		// Grows the pool up to id, giving each new thread its own index. For example, id 2 on an
		// empty list creates threads 0, 1 and 2. A negative id makes get throw.
		while (_HttpThreadList.size() <= id) {
			ALHttpThread th = new ALHttpThread(_HttpThreadList.size());
			_HttpThreadList.add(th);
		}
		ALHttpThread th = _HttpThreadList.get(id);
		th.SetUrl(url);
		// Each start releases one permit on the worker's semaphore, which wakes its loop for one
		// request.
		th.StartGet();
	}

	// Post HTTP.
	public static void PostHttp(String url, byte[] header, byte[] body, int id) {
		while (_HttpThreadList.size() <= id) {
			ALHttpThread th = new ALHttpThread(_HttpThreadList.size());
			_HttpThreadList.add(th);
		}
		ALHttpThread th = _HttpThreadList.get(id);
		th.SetUrl(url);
		th.SetHeader(header);
		th.SetBody(body);
		th.StartPost();
	}

	// Get system directory path.
	public static String GetSystemPath(Activity act, int type) {
		String path = null;
		// Type selects the directory: 0 app cache, 1 app files, 2 download cache, 3 external
		// storage root, 4 external cache and 5 a path from ExternalStorageChecker; any other value
		// returns null.
		switch (type)
		{
		case 0:
			path = act.getCacheDir().getPath();
			break;
		case 1:
			path = act.getFilesDir().getPath();
			break;
		case 2:
			path = Environment.getDownloadCacheDirectory().getPath();
			break;
		case 3:
			File root = Environment.getExternalStorageDirectory();
			if( root == null ) return "";
			path = root.getPath();
			break;
		case 4:
			File dir = act.getExternalCacheDir();
			// Falls back to the internal cache when no external cache is available.
			if( dir == null ) dir = act.getCacheDir();

			path = dir.getPath();
			break;
		case 5:
			ExternalStorageChecker checker = new ExternalStorageChecker();
			// Paths of kind 3 come first; the kind 0 list is used only when it has more than one
			// entry, and otherwise an empty string is returned.
			String[] strPath = checker.getStoragePaths(3);
			if( strPath.length > 0 ) return strPath[0];
			
			String[] strInternal = checker.getStoragePaths(0);
			if( strInternal.length > 1 )return strInternal[0];
			
			return "";
		}
		return path;
	}
	
	// Set WakeLock.
	public static void WakeLock(Activity act, boolean isWake) {
		if (isWake == true) {
			// One wake lock is created lazily and kept; it is not reference counted, so repeated
			// true calls hold it once and one false call releases it.
			if (_WakeLock == null) {
				PowerManager power = (PowerManager)act.getSystemService(Context.POWER_SERVICE);
				_WakeLock =  power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Welletro");
				_WakeLock.setReferenceCounted(false);
			}
			_WakeLock.acquire();
		}
		else {
			// A single false call releases and drops the lock, whatever the number of earlier
			// acquires.
			if (_WakeLock != null) {
				_WakeLock.release();
				_WakeLock = null;
			}
		}
	}

	// Create WebSocketClient.
	public static ALWebSocketClient CreateWebSocket(String url) {
		int i;
		for (i = 0; i < _WebSocketList.size(); i++) {
			if (_WebSocketList.get(i) == null)
				break;
		}
		// No free slot: append a new one.
		if (i == _WebSocketList.size()) {
			i = _WebSocketList.size();
			_WebSocketList.add(null);
		}

		try {
			URI uri = new URI(url);
			// The client receives its slot index, the same index GetWebSocket takes. On a URI
			// syntax error the slot stays null, so the next call can use it.
			ALWebSocketClient webclient = new ALWebSocketClient(i, uri);
			_WebSocketList.set(i, webclient);
			return webclient;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Get WebSocketClient.
	public static ALWebSocketClient GetWebSocket(int index) {
		// Throws for an index past the end of the list and returns null for a freed slot.
		return _WebSocketList.get(index);
	}

	// Remove WebSocketClient.
	public static void RemoveWebSocket(ALWebSocketClient sock) {
		for (int i = 0; i < _WebSocketList.size(); i++ ) {
			// Matches by identity; a client that is not in the list leaves the list unchanged.
			if (_WebSocketList.get(i) == sock) {
				_WebSocketList.set(i, null);
				break;
			}
		}
	}

	// Get OSVersion.
	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}

	// Get Manufacturer.
	public static String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	// Get Model.
	public static String GetModel() {
		return Build.MODEL;
	}

	// Open Browser.
	public static void OpenBrowser(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

	// Open Mailer.
	public static boolean OpenMailer(Activity activity, String subject, String address, String text, String ccurl, String bccurl) {
		Intent selector = new Intent(Intent.ACTION_SENDTO);
		// The mailto selector limits the chooser to apps that handle email, while the SEND intent
		// carries the fields.
		selector.setData(Uri.parse("mailto:"));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address } );
		intent.putExtra(Intent.EXTRA_SUBJECT, subject );
		intent.putExtra(Intent.EXTRA_TEXT, text );
		// Comma lists become arrays, and split with limit 0 drops trailing empty entries, so
		// "a,b," gives two entries.
		if( !ccurl.isEmpty() ) intent.putExtra(Intent.EXTRA_CC, ccurl.split(",", 0));
		if( !bccurl.isEmpty() ) intent.putExtra(Intent.EXTRA_BCC, bccurl.split(",", 0));

		intent.setSelector( selector );

		activity.startActivity(Intent.createChooser(intent, null));

		return true;
	}

	// Get Language.
	public static String GetLanguage() {
		Locale l = Locale.getDefault();
		return l.getLanguage();
	}
	
	// Get Country.
	public static String GetCountry() {
		Locale l = Locale.getDefault();
		return l.getCountry();
	}

	// Get DefaultSampleRate.
	public static int GetDefaultSampleRate(Activity activity) {
		AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// The property is a decimal string such as "48000"; a null or non-numeric value makes
		// parseInt throw.
		return Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
	}
	
	private static Vibrator vibrator;

	// Vibrate for the given number of frames (60 fps).
	public static void Vibrate(int frame) {
		if (vibrator == null) {
			vibrator = (Vibrator) ALActivity.MainActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// Frames convert at 60 per second with integer division: 30 frames give 500 ms and 1 frame
		// gives 16 ms. 0 frames give 0 ms, which is raised to the 1 ms minimum below.
		long milliseconds = frame * 1000 / 60;
		if (milliseconds < 1)
			milliseconds = 1;
		vibrator.vibrate(milliseconds);
	}
}
