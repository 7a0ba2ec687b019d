/*
 * Gathers device and app identifiers for the SDK. request() runs a UtilsAsyncTask, whose
 * doInBackground calls the static getters here. When the task finishes, the anonymous subclass
 * stores the result in the static deviceInfo field and calls onload(). Callers check
 * isDeviceInfoReady() or read getDeviceInfo(), which returns null until the first task completes.
 * Each getter catches its own exceptions and returns null, or a partial list, so one missing
 * permission or service does not stop the others.
 */
package com.torvito.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AdUtils {

	private static final String TAG = "[AdVendor.info]AdUtils";
	/**
	 * Shared across all instances and written when each request() task completes, so a later
	 * request replaces an earlier result.
	 */
	public static DeviceInfo deviceInfo;

	public void request(Context context) {

		// AsyncTask runs onPostExecute on the main thread after doInBackground returns, so the
		// static field is already assigned when onload() fires.
		UtilsAsyncTask utilsAsyncTask = new UtilsAsyncTask() {
			@Override
			public void onPostExecute(DeviceInfo deviceInfo) {
				Log.d(TAG, "onPostExecute, deviceInfo");
				AdUtils.deviceInfo = deviceInfo;
				onload();
			}
		};
		utilsAsyncTask.execute(context);
	}

	public static boolean isDeviceInfoReady() {
		return deviceInfo != null;
	}

	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static String getAndroidVersion(Context context) {
		try {
			return Build.VERSION.RELEASE;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppId(Context context) {
		try {
			return context.getApplicationContext().getPackageName();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getUDID(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Class.forName first checks that the Play services class is present. A ClassNotFoundException
	 * lands in the Exception handler and a NoSuchMethodError, being an Error, in the second one,
	 * and both yield null. The blocking getAdvertisingIdInfo call is made from the background
	 * task.
	 */
	public static String getAdvertisingId(Context context) {
		try {
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return adInfo.getId();
		} catch (Exception e) {
			return null;
		} catch (NoSuchMethodError e) {
			return null;
		}
	}

	/**
	 * If listing installed apps fails, the list stays empty, but the app's own package is appended
	 * when it is not already present, so the result normally holds at least that entry.
	 */
	public static List<String> getInstalledApplication(Context context) {
		List<String> packageNames = new ArrayList<>();
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (int i = 0; i < apps.size(); i++) {
				packageNames.add(apps.get(i).packageName);
			}
		} catch (Exception e) {
		}
		String appId = getAppId(context);
		if (appId != null && packageNames.indexOf(appId) == -1) {
			packageNames.add(appId);
		}
		return packageNames;
	}

	/**
	 * Reads the "referrer" string from the private "TorvitoAdFile" preferences and defaults to an
	 * empty string when nothing has been stored. Nothing in this class writes that value.
	 */
	public static String getReferrer(Context context) {
		String referrer = context.getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE).getString("referrer", "");
		Log.d(TAG, "Referrer:" + referrer);
		return referrer;
	}


	/**
	 * Hook called after deviceInfo is set. It does nothing here; subclasses override it to react
	 * to the loaded data.
	 */
	public void onload() {
	}
}
