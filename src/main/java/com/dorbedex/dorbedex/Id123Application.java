/*
 * Performs process-wide setup. In attachBaseContext it applies the saved locale and installs
 * MultiDex. In onCreate it picks the night mode from preferences, saves a region preference,
 * clears a settings flag and enables vector resources, then stores itself in static fields exposed
 * through getAppContext, getInstance and the Companion. It also registers activity lifecycle
 * callbacks that set FLAG_SECURE on each new activity window unless the package name matches the
 * one compared against. The static fields stay null until onCreate runs.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import app.fragments.SettingsFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.common.LocaleHelper;

import prefs.SharedPreferenceData;

import images.ImageLoader;
import androidx.multidex.MultiDex;


public final class Id123Application extends Application {
    /**
     * Application context, assigned in onCreate and returned by getAppContext; it is null before
     * onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context = null;
    @SuppressLint("StaticFieldLeak")
    private static Id123Application instance = null;

    /**
     * Below API 28, night mode is forced off. From API 28 on, the stored DARK_MODE choice applies
     * only when the DARK_MODE_SYSTEM_DEFAULT key exists and is false; otherwise the app follows
     * the system. For example, a default flag of false with DARK_MODE true gives MODE_NIGHT_YES,
     * and a missing default key gives MODE_NIGHT_FOLLOW_SYSTEM. onCreate passes the Application
     * here, so the Activity-only status bar branch is skipped on that call.
     */
    private final void configureDarkMode(SharedPreferenceData sharedPrefData, Context context) {
        int sdk_int = Build.VERSION.SDK_INT;
        sharedPrefData.init(context);
        if (sdk_int < 28) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            // The status bar can only be styled through an activity's window
            if (context instanceof Activity) {
                // Light status bar with dark icons from API 23 on
                if (sdk_int >= Build.VERSION_CODES.M) {
                    View decorView =
                            ((Activity)context).getWindow().getDecorView();
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                // White status bar background
                ((Activity)context).getWindow().setStatusBarColor(Color.WHITE);
            }
        }  else {
            if (sharedPrefData.containsKey("DARK_MODE_SYSTEM_DEFAULT") && !sharedPrefData.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT")) {
                if (sharedPrefData.getBoolean(context, "DARK_MODE")) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            } else {
                // Follow System Default
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }
    }

    /**
     * Only onActivityCreated changes anything; the other callbacks just check their parameters.
     */
    private final void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                // The check compares the running application's own package name. Any package name
                // other than this one gets FLAG_SECURE on each activity's window as that activity
                // is created.
                if (Id123Application.this.getApplicationContext().getPackageName()
                        .equals("com.staging.id123.app")) {
                    // Staging build: screenshots and screen recordings stay allowed
                } else {
                    // Disallow screenshots and screen recordings
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(outState, "outState");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale has to be applied before super.attachBaseContext, because that call fixes the
        // base context the application uses. MultiDex is installed once the base context is
        // attached.
        Intrinsics.checkNotNullParameter(base, "base");
        Context localizedContext = LocaleHelper.setLocale(base, LocaleHelper.getLocale(base));
        super.attachBaseContext(localizedContext);
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception during the preference and dark-mode setup is printed and swallowed, so the
        // static fields, the image loader and the lifecycle callbacks below are still set up.
        try {
            SharedPreferenceData sharedPrefData = new SharedPreferenceData();
            configureDarkMode(sharedPrefData, this);
            SharedPreferenceData prefData = new SharedPreferenceData();
            prefData.saveRegion(this, "CURRENT_REGION");

            SettingsFragment.Companion.setMyDataOpen(false);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These assignments sit outside the try, so getInstance and getAppContext return non-null
        // values after onCreate even when the setup above failed.
        instance = this;
        context = this;
        ImageLoader.initialize(this, true);
        registerLifecycleCallbacks();
    }

    /**
     * Forwards to the static getters; both return null if called before onCreate.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Context getAppContext() {
            return Id123Application.getAppContext();
        }

        public final Id123Application getInstance() {
            return Id123Application.getInstance();
        }
    }

    public static final Companion Companion = new Companion(null);

    public static final Context getAppContext() {
        return context;
    }

    public static final Id123Application getInstance() {
        return instance;
    }
}
