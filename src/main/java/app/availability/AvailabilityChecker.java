/*
 * Wraps GooglePlayServicesUtilLight and related helpers behind one shared instance that checks
 * Play services availability and builds intents for resolving errors.
 * isGooglePlayServicesAvailable passes the compiled-in clientVersion to checkGooglePlayServices,
 * which may replace the library's result with 18. getErrorPendingIntent gets its Intent from
 * getErrorResolutionIntent and wraps it for an activity launch, returning null whenever no intent
 * exists for the code. The remaining methods forward straight to the library.
 */
package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.internal.common.zzd;

public class AvailabilityChecker {

	/**
	 * Taken from the library's version code, so every check made through
	 * isGooglePlayServicesAvailable and every error tag uses the same value.
	 */
	public static final int clientVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
	/**
	 * Created once at class load and returned by every getInstance call; the class keeps no
	 * mutable state, so callers share no per-call data through it.
	 */
	private static final AvailabilityChecker instance = new AvailabilityChecker();


	AvailabilityChecker() {
	}


	public static AvailabilityChecker getInstance() {
		return instance;
	}


	/**
	 * Codes 1 and 2 get a tagged intent, code 3 gets zzt.zzc for the Play services package, and
	 * any other code yields null.
	 */
	public Intent getErrorResolutionIntent(Context context, int errorCode, String settingsPackageName) {
		if (errorCode != 1 && errorCode != 2) {
			return errorCode != 3 ? null : zzt.zzc("com.google.android.gms");
		}
		// When this check passes, zzt.zza() is returned and no tag is built.
		if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
			return zzt.zza();
		}
		// The tag has four dash-separated parts: gcore_ plus clientVersion, then
		// settingsPackageName, the caller's package name and its version code; a missing part
		// stays empty, so a null context with settings package x gives gcore_<version>-x-- .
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
			// A NameNotFoundException is swallowed, so only the last part is left empty and the
			// intent is still built.
			try {
				sb.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			}
		}

		return zzt.zzb("com.google.android.gms", sb.toString());
	}

	public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
		return this.getErrorPendingIntent(context, errorCode, requestCode, null);
	}


	public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode, String settingsPackageName) {
		Intent intent = this.getErrorResolutionIntent(context, errorCode, settingsPackageName);
		// Any code other than 1, 2 or 3 gives a null intent and so no PendingIntent.
		if (intent == null) {
			return null;
		} else {
			// 0x8000000 is PendingIntent.FLAG_UPDATE_CURRENT, combined with zzd.zza (FLAG_IMMUTABLE from API 23).
			int flags = zzd.zza | 0x8000000;
			return PendingIntent.getActivity(context, requestCode, intent, flags);
		}
	}

	public String getErrorString(int errorCode) {
		return GooglePlayServicesUtilLight.getErrorString(errorCode);
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return this.checkGooglePlayServices(context, clientVersion);
	}


	/**
	 * The second argument goes straight to GooglePlayServicesUtilLight.isGooglePlayServicesAvailable.
	 * isGooglePlayServicesAvailable passes clientVersion there.
	 */
	public int checkGooglePlayServices(Context context, int status) {
		int result = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, status);
		// When isPlayServicesPossiblyUpdating reports true for the raw result, 18 is returned in
		// its place; otherwise the raw result is returned unchanged.
		return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, result) ? 18 : result;
	}

	public boolean isPackageInstalled(Context context, String packageName) {
		// Returns whatever GoogleApiAvailabilityLight.isUninstalledAppPossiblyUpdating reports for
		// packageName.
		return GoogleApiAvailabilityLight.getInstance().isUninstalledAppPossiblyUpdating(context, packageName);
	}

	public boolean isUserRecoverableError(int errorCode) {
		return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
	}

	/**
	 * Reports failure by throwing one of the two checked exceptions from the library call rather
	 * than by returning a code.
	 */
	public void ensurePlayServicesAvailable(Context context, int status) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		GooglePlayServicesUtilLight.ensurePlayServicesAvailable(context, status);
	}
}
