package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import j4.p1_2;

/**
 * Singleton reached through getInstance; the constructor is package-private.
 */
public class AvailabilityChecker {

	public static final int clientVersion = AvailabilityUtil.CLIENT_VERSION;
	private static final AvailabilityChecker instance = new AvailabilityChecker();


	AvailabilityChecker() {
	}


	public static AvailabilityChecker getInstance() {
		return instance;
	}


	public Intent getErrorResolutionIntent(Context context, int errorCode, String settingsPackageName) {
		// Codes 1 and 2 build a store intent, and 3 targets the gms package. Any other code yields
		// null, and the pending-intent methods then return null too.
		if (errorCode != 1 && errorCode != 2) {
			return errorCode != 3 ? null : p1_2.c("com.google.android.gms");
		}
		// When this check passes, p1_2.a() is returned and no tag is built.
		if (context != null && o4.g_2.d(context)) {
			return p1_2.a();
		}
		// The tag has the form "gcore_<clientVersion>-<settings package>-<caller
		// package>-<versionCode>". Missing parts stay empty but keep their dashes: with no
		// settings package and a null context, it is "gcore_" + clientVersion + "---".
		StringBuilder sb = new StringBuilder();
		sb.append("gcore_");
		sb.append(clientVersion);
		sb.append("-");
		if (!TextUtils.isEmpty(settingsPackageName)) {
			sb.append(settingsPackageName);
		}

		sb.append("-");
		if (context != null) {
			sb.append(context.getPackageName());
		}

		sb.append("-");
		if (context != null) {
			try {
				// If the package lookup fails, the version part stays empty.
				sb.append(q4.c_2.a(context).e(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			}
		}

		return p1_2.b("com.google.android.gms", sb.toString());
	}

	public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
		return this.getErrorPendingIntent(context, errorCode, requestCode, null);
	}


	public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode, String settingsPackageName) {
		Intent intent = this.getErrorResolutionIntent(context, errorCode, settingsPackageName);
		if (intent == null) {
			return null;
		} else {
			// 0x8000000 is PendingIntent.FLAG_UPDATE_CURRENT, combined with z4.d_2.a.
			int flags = z4.d_2.a | 0x8000000;
			return PendingIntent.getActivity(context, requestCode, intent, flags);
		}
	}

	public String getErrorString(int errorCode) {
		return AvailabilityUtil.getErrorString(errorCode);
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return this.checkGooglePlayServices(context, clientVersion);
	}


	/**
	 * The second argument goes straight to checkAvailability. isGooglePlayServicesAvailable passes
	 * clientVersion there.
	 */
	public int checkGooglePlayServices(Context context, int status) {
		int result = AvailabilityUtil.checkAvailability(context, status);
		// 18 replaces whatever code was found whenever isUpdating reports true.
		return AvailabilityUtil.isUpdating(context, result) ? 18 : result;
	}

	public boolean isPackageInstalled(Context context, String packageName) {
		return AvailabilityUtil.isPackageInstalled(context, packageName);
	}

	public boolean isUserRecoverableError(int errorCode) {
		return AvailabilityUtil.isUserRecoverableError(errorCode);
	}

	public void ensurePlayServicesAvailable(Context context, int status) throws IntentException, ErrorCodeException {
		AvailabilityUtil.ensureAvailable(context, status);
	}
}
