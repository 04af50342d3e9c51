/*
 * Talks to the update server by HTTP POST. fillProperties gathers the launcher version, Build
 * fields, an MD5 code of the device id and a letter-encoded device id, and post sends them
 * form-encoded to the version, heuristics or upgrade script. A version-check reply is read as
 * text. A download reply is streamed into an app file while a progress dialog is updated, and the
 * file is accepted only if its package name and signatures match the running app. Check results
 * persist in the Updater shared preferences under newVersion and lastVersionCheckTime.
 */
package com.android.dxtop.launcher.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.dxtop.launcher.Launcher;
import com.android.dxtop.launcher.LauncherProvider;
import com.android.dxtop.launcher.R;
import net.iharder.Base64;
import com.android.dxtop.launcher.tools.KeyTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

public class UpdateHelper extends UpdaterActivity {

	private static final String LIVE_HEURISTICS_PHP = "https://www.launcher-vendor.example/dxtop/heuristics.php";
	private static final String LIVE_UPGRADE_PHP = "https://www.launcher-vendor.example/dxtop/upgrade.php";
	private static final String LIVE_VERSION_PHP = "https://www.launcher-vendor.example/dxtop/version.php";
	private static final String TEST_HEURISTICS_PHP = "https://www.launcher-vendor.example/dxtop/test/heuristics_test.php";
	private static final String TEST_UPGRADE_PHP = "https://www.launcher-vendor.example/dxtop/test/upgrade_test.php";
	private static final String TEST_VERSION_PHP = "https://www.launcher-vendor.example/dxtop/test/version_test.php";
	private static final int TIMEOUT_MS = 45000;
	/**
	 * Chooses the test scripts over the live ones in every call that builds a script URL.
	 */
	private static final boolean USE_TEST_SCRIPTS = false;
	// a system property that points the checks at another server (base address such as http://127.0.0.1:8080/dxtop/)
	public static final String SERVER_PROPERTY = "dxtop.update.server";
	/**
	 * This is the prefix that post swaps for the SERVER_PROPERTY value. All six script URLs begin
	 * with it, so the override redirects test and live scripts alike.
	 */
	private static final String LIVE_SERVER = "https://www.launcher-vendor.example/dxtop/";
	/**
	 * Size in bytes of each chunk read while saving a downloaded package.
	 */
	static int READ_BUFFER = 10 * 1024;


	/**
	 * Returns the saved file path. Returns null when post stopped on a cancel or the file fails
	 * isSignedAsThis. Network errors propagate as exceptions.
	 */
	public static String download(final Activity activity, final ProgressDialog progress) throws Exception {
		Properties p = new Properties();
		fillProperties(activity, p);

		String apk = post(activity, USE_TEST_SCRIPTS ? TEST_UPGRADE_PHP : LIVE_UPGRADE_PHP, new Properties(), p, null, progress);
		return apk != null && isSignedAsThis(activity, apk) ? apk : null;
	}

	// true if the package is this launcher, signed with the certificates this one is
	static boolean isSignedAsThis(Context context, String apk) throws Exception {
		PackageManager pm = context.getPackageManager();
		PackageInfo update = pm.getPackageArchiveInfo(apk, PackageManager.GET_SIGNATURES);
		Signature[] own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		// Arrays.equals compares the signature arrays element by element in order. An archive that
		// cannot be parsed (update is null), has another package name, or lists different
		// signatures is rejected.
		return update != null && context.getPackageName().equals(update.packageName) && Arrays.equals(own, update.signatures);
	}

	static void fillProperties(Context context, Properties p) {
		String versionNumber = LauncherProvider.getVersion(context);

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// With no id, the text null is used both in the MD5 key and as secure_id, and the encoding
		// below is skipped.
		if (deviceId == null) {
			deviceId = "null";
		}
		String key = "e_al" + deviceId;
		String securityCode = key;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes());
			// The digest is printed as a base-16 BigInteger, so leading zero bytes vanish and the
			// code can be shorter than 32 characters. If MD5 were unavailable, the raw key would
			// be sent as is.
			securityCode = new BigInteger(1, digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			// not going to happen
		}
		String encDeviceId = "null";
		try {
			// KeyTools.encrypt only accepts decimal digits, so an id with any other character
			// throws here and secure_id falls back to null.
			encDeviceId =
				deviceId.equals("null") ?
					"null" :
					Base64.encodeBytes(KeyTools.encrypt(deviceId).getBytes("utf-8"));
		} catch (Exception e) {
			// ignore problems when encrypting and send no device id
			encDeviceId = "null";
		}


		String dxTopType = Launcher.isLite() ? "Lite" : "Full";

		p.put("SkuName", context.getString(R.string.sku_name));
		p.put("dxTopVersion", versionNumber);
		p.put("dxTopType", dxTopType);
		p.put("Device", Build.DEVICE);
		p.put("Brand", Build.BRAND);
		p.put("Model", Build.MODEL);
		p.put("Display", Build.DISPLAY);
		p.put("Board", Build.BOARD);
		p.put("Fingerprint", Build.FINGERPRINT);
		p.put("Product", Build.PRODUCT);
		p.put("Tags", Build.TAGS);
		p.put("Type", Build.TYPE);
		p.put("User", Build.USER);
		p.put("Host", Build.HOST);
		p.put("ID", Build.ID);
		p.put("Build_Time", Long.toString(Build.TIME));
		p.put("SDK", Build.VERSION.SDK);
		p.put("Release", Build.VERSION.RELEASE);
		p.put("Incremental", Build.VERSION.INCREMENTAL);
		p.put("security_code", securityCode);
		p.put("secure_id", encDeviceId);
	}

	/**
	 * Returns the time stamped by setNextCheck(true), or 0 when it was never set or was cleared.
	 */
	public static long getLastCheck(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Updater", Context.MODE_PRIVATE);
		return sp.getLong("lastVersionCheckTime", 0);
	}

	public static boolean isNewVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Updater", Context.MODE_PRIVATE);
		return sp.getBoolean("newVersion", false);
	}

	/**
	 * A reply starting with Error: is logged and counts as no update. Any other reply containing
	 * New Version anywhere counts as one.
	 */
	public static boolean isNewVersionAvailiable(Activity activity) throws Exception {
		Properties p = new Properties();
		fillProperties(activity, p);

		String response = post(activity, USE_TEST_SCRIPTS ? TEST_VERSION_PHP : LIVE_VERSION_PHP, new Properties(), p, null, null);
		if (response != null) {
			if (response.startsWith("Error:")) {
				Log.i("dxTop", "version check: " + response);
			} else if (response.indexOf("New Version") >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the same fields to the heuristics script and discards the reply.
	 */
	public static void logHeuristics(Activity activity) throws Exception {
		Properties p = new Properties();
		fillProperties(activity, p);

		post(activity, USE_TEST_SCRIPTS ? TEST_HEURISTICS_PHP : LIVE_HEURISTICS_PHP, new Properties(), p, null, null);
	}

	/**
	 * Replaces any earlier update notification with one that clears itself when tapped and opens
	 * UpdaterActivity in DOWNLOAD mode.
	 */
	public static void notifyOfUpdate(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Launcher.NOTIFICATION_UPDATE);

		String ticker = context.getString(R.string.version_notification_ticker);
		String title = context.getString(R.string.version_notification_title);
		String message = context.getString(R.string.version_notification_text);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_launcher_dxtop, ticker, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, UpdaterActivity.class);
		// context need not be an activity, and starting an activity from outside one requires a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("which", UpdaterActivity.DOWNLOAD);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, title, message, contentIntent);

		nm.notify(Launcher.NOTIFICATION_UPDATE, notification);
	}

	/**
	 * Writes postProperties as one form-encoded string, then body. With a progress dialog it saves
	 * the reply to a file and returns the path. Without one it returns the reply as text, each
	 * byte becoming one char. activity is only used in the file branch.
	 */
	public static String post(final Activity activity, final String urlString, final Properties headers, final Properties postProperties, String body, final ProgressDialog progress) throws Exception {
		String server = System.getProperty(SERVER_PROPERTY);
		// When the property is set, only the LIVE_SERVER prefix is replaced, so the same script
		// name is requested from the other base.
		URL url = new URL(server == null ? urlString : urlString.replace(LIVE_SERVER, server));
		HttpURLConnection post = (HttpURLConnection)url.openConnection();
		post.setRequestMethod("POST");
		post.setDoInput(true);
		post.setDoOutput(true);
		post.setUseCaches(false);
		post.setReadTimeout(TIMEOUT_MS); //TODO potentially make configurable
		if (headers != null) {
			Iterator<Object> i = headers.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				String value = (String)headers.get(key);
				post.setRequestProperty(key, value);
			}
		}
		DataOutputStream dataOut = null;
		try {
			dataOut = new DataOutputStream(post.getOutputStream());
			if (postProperties != null) {
				Iterator<Object> i = postProperties.keySet().iterator();
				StringBuffer buf = new StringBuffer();
				for (int count = 0, j = 0; i.hasNext(); j++) {
					String key = (String)i.next();
					String unencodedValue = (String)postProperties.get(key);
					if (unencodedValue == null) {
						continue;
					}
					String value = URLEncoder.encode(unencodedValue);
					// count holds how many pairs were already written, so & goes only between
					// written pairs, for example a=1&b=2&c=3 for three pairs.
					if (count > 0) {
						buf.append("&");
					}
					buf.append(key);
					buf.append("=");
					buf.append(value);
					count++;
				}
				// writeBytes keeps only the low byte of each char. URLEncoder output is ASCII, so
				// the encoded values pass through intact.
				dataOut.writeBytes(buf.toString());
			}
			if (body != null) {
				dataOut.writeBytes(body);
			}
			dataOut.flush();

			if (progress != null) {
				InputStream is = new BufferedInputStream(post.getInputStream());
				float bytesRead = 0;
				// getContentLength is -1 when the server sends no length. The expectedLength > 0
				// test below then suppresses every progress update.
				float expectedLength = post.getContentLength();
				int i;
				File localFile;
				int percentDone, lastPercent = -1;
				BufferedOutputStream fileOut = null;
				try {
					// the launcher's own files, readable by the package installer
					localFile = activity.getFileStreamPath("dxTopUpdate.apk");
					if (localFile.exists()) {
						localFile.delete();
					}
					fileOut = new BufferedOutputStream(activity.openFileOutput(localFile.getName(), Context.MODE_WORLD_READABLE));
					byte[] bs = new byte[READ_BUFFER];
					while ((i = is.read(bs)) > 0) {
						fileOut.write(bs, 0, i);
						bytesRead += i;
						// Example: 512000 of 2048000 bytes read gives 25. The UI is only posted
						// when the whole percent changes, so a download posts at most about 101
						// updates.
						percentDone = (int)((bytesRead / expectedLength) * 100);
						if (percentDone != lastPercent && expectedLength > 0) {
							lastPercent = percentDone;
							final int percent = percentDone;
							// The dialog must be changed on the UI thread, while this loop runs on
							// the caller's thread.
							activity.runOnUiThread(new Thread() {
								@Override
								public void run() {
									progress.setProgress(percent);
								}
							});
						}
						// Cancelling the dialog dismisses it, which this check notices after the
						// current chunk. Returning null then makes download return null.
						if (progress.isShowing() == false || activity.isFinishing()) {
							// cancelled or activity died
							return null;
						}
					}
					// Flushed and closed before the path is returned so the file is complete for
					// the installer. The finally block closes it a second time.
					fileOut.flush();
					fileOut.close();
					return localFile.getAbsolutePath();
				} finally {
					if (fileOut != null) {
						fileOut.close();
					}
					is.close();
				}
			}

			InputStream is = (InputStream)post.getContent();
			StringBuffer buf = new StringBuffer();
			try {
				for (int i; (i = is.read()) != -1;) {
					buf.append((char)i);
				}
			} finally {
				is.close();
			}
			return buf.toString();
		} finally {
			if (dataOut != null) {
				dataOut.flush();
				dataOut.close();
			}
			post.disconnect();
		}
	}

	/**
	 * false removes the key, so isNewVersion falls back to its default of false.
	 */
	public static void setNewVersion(Context context, boolean val) {
		SharedPreferences sp = context.getSharedPreferences("Updater", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		if (val) {
			e.putBoolean("newVersion", val);
		} else {
			e.remove("newVersion");
		}
		e.commit();
	}

	/**
	 * done stamps the current time as the last check. Otherwise the key is removed, so
	 * getLastCheck returns 0.
	 */
	public static void setNextCheck(Context context, boolean done) {
		SharedPreferences sp = context.getSharedPreferences("Updater", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		if (done) {
			e.putLong("lastVersionCheckTime", System.currentTimeMillis());
		} else {
			e.remove("lastVersionCheckTime");
		}
		e.commit();
	}
}
