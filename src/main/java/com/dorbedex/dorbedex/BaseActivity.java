/*
 * Base screen that runs its subclasses through abstract hooks. onCreate sets the layout from
 * getLayoutResId and then calls initViews and onIntentReceived. onStart runs onStartScreen and
 * then a lock check. onResume runs onResumeScreen and joins the shared bus, and onPause runs
 * beforePause and leaves it. A paused flag links these lifecycle steps, and one wait dialog backs
 * both showProgress and hideProgress.
 */
package com.dorbedex.dorbedex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.common.ActivityUtils;
import app.common.WaitDialog;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;

import prefs.SharedPreferenceData;

public abstract class BaseActivity extends AppCompatActivity implements AuthView, AppUrls {

    public static final Companion Companion = new Companion();
    public static String TAG = "BaseActivity";
    private SharedPreferenceData sharedPreferenceData;
    private WaitDialog progressDialog;
    /**
     * This is true after onPause and false after a started screen returns a result. onStart passes
     * it to ActivityUtils.lockIfTopActivity and stores the value that call returns.
     */
    private boolean paused;

    @Override
	public void clearErrors() {
	}

    protected abstract int getLayoutResId();

    public void onIntentReceived(Bundle bundle, Intent intent) {
	}

    protected abstract void beforePause();

    protected abstract void onResumeScreen();

    protected abstract void onStartScreen();

    public void setProgressCancelable(boolean cancelable) {
		progressDialog.setCanceledOnTouchOutside(cancelable);
	}

    @Override
    protected void onActivityResult(
			int requestcode, int responseCode, Intent intent) {
		super.onActivityResult(requestcode, responseCode, intent);
		paused = false;
		// Every attached fragment gets the result. If one fragment throws, the exception is
		// printed and the remaining fragments still receive the result.
		for (Fragment fragment : getSupportFragmentManager()
				.getFragments()) {
			try {
				fragment.onActivityResult(requestcode, responseCode, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The layout is set before initViews so that subclass lookups find their views. Any
			// exception in these steps is only printed.
			setContentView(getLayoutResId());
			initViews();
			sharedPreferenceData = new SharedPreferenceData();
			onIntentReceived(savedInstanceState, getIntent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		beforePause();
		BusProvider.getBus().unregister(this);
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeScreen();
		BusProvider.getBus().register(this);
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
			onStartScreen();

			paused = ActivityUtils.lockIfTopActivity(BaseActivity.this, ActivityUtils.getTopActivityName(BaseActivity.this), sharedPreferenceData, paused);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hideProgress() {
		try {
			if (progressDialog != null && !isFinishing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException ignored) {
		}
	}

	public void initViews() {

	}

	@Override
	public void showProgress() {
		// The dialog is created on first use and then reused. The isFinishing checks keep show and
		// dismiss off a closing screen, and any IllegalArgumentException they raise is ignored.
		if (progressDialog == null) {
			progressDialog = WaitDialog.createWaitDialog(this);
		}
		try {
			if (!isFinishing()) {
				progressDialog.show();
			}
		} catch (IllegalArgumentException ignored) {
		}
	}

	public static final class Companion {
        private Companion() {
        }
    }
}
