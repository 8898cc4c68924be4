/*
 * Shared fragment base that owns a wait dialog for AuthView's progress calls and keeps the
 * fragment registered on the event bus only between onResume and onPause. It also adjusts the
 * action bar when the fragment container shows a PushNotificationFragment. onCreateView delegates
 * to the subclass's inflateView, and bindViews is an empty hook for subclasses. The dialog is
 * created by showProgress and dismissed by hideProgress, onPause and onDestroy.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.WaitDialog;

import io.id123.responderid.R;

public abstract class BaseFragment extends Fragment implements AuthView, AppUrls {

    /**
     * Null until showProgress runs; clearErrors and setProgressCancelable use it without a null
     * check, so they need showProgress first.
     */
    private WaitDialog progressHelper;

    @Override
    public void clearErrors() {
        // Acts only while the fragment is added, and then shows the existing wait dialog.
        if (isAdded()) {
            ProgressDialog progressDialog = this.progressHelper;
            progressDialog.show();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return inflateView(layoutInflater, viewGroup, bundle);
    }

    /**
     * The dialog is dismissed only when getActivity() is non-null and the dialog exists and is showing. That
     * avoids dismissing one that was never shown.
     */
    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        AppUtils.hideKeyboardFromActivity(getActivity());
        if (getActivity() != null) {

            ProgressDialog progressDialog = this.progressHelper;
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    ProgressDialog progressDialog2 = this.progressHelper;
                    progressDialog2.dismiss();
                }
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the up indicator when a push notification screen is in the container, as onResume
        // also does.
        updateActionBar(false);
    }

    @Override
    public void hideProgress() {
        // Null-safe, and dismisses without checking isShowing.
        ProgressDialog progressDialog = this.progressHelper;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public abstract View inflateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle);

    /**
     * Unregisters from the bus here to balance the register call in onResume. Keep the two paired, or
     * events may reach a fragment that is no longer resumed.
     */
    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
        // A showing dialog is dismissed here, with the same guards as in onDestroy.
        if (getActivity() != null) {
            ProgressDialog progressDialog = this.progressHelper;
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    ProgressDialog progressDialog2 = this.progressHelper;
                    progressDialog2.dismiss();
                }
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        updateActionBar(false);
    }

    /**
     * Acts only when the activity exists, the FragmentContainer holds a PushNotificationFragment
     * and the bar is non-null. True sets a close icon as the up indicator and the notification
     * title; false keeps up enabled and passes null, which restores the theme's default indicator.
     */
    private final void updateActionBar(boolean z) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            if (appCompatActivity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof PushNotificationFragment) {
                ActionBar mActionBar = appCompatActivity.getSupportActionBar();
                if (mActionBar != null) {
                    if (z) {
                        ActionBar actionBar = appCompatActivity.getSupportActionBar();
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        ActionBar actionBar2 = appCompatActivity.getSupportActionBar();
                        actionBar2.setHomeAsUpIndicator(R.drawable.ic_close);

                        ActionBar actionBar3 = appCompatActivity.getSupportActionBar();
                        actionBar3.setTitle(appCompatActivity.getResources().getString(R.string.notification));
                        return;
                    }
                    ActionBar actionBar4 = appCompatActivity.getSupportActionBar();
                    actionBar4.setDisplayHomeAsUpEnabled(true);
                    ActionBar actionBar5 = appCompatActivity.getSupportActionBar();
                    actionBar5.setHomeAsUpIndicator(null);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void resetState() {
    }

    /**
     * Only controls whether a touch outside cancels the dialog, and requires showProgress first.
     */
    public void setProgressCancelable(boolean z) {
        if (z) {
            ProgressDialog progressDialog = this.progressHelper;
            progressDialog.setCanceledOnTouchOutside(true);
            return;
        }
        ProgressDialog progressDialog2 = this.progressHelper;
        progressDialog2.setCanceledOnTouchOutside(false);
    }

    public void bindViews(View view) {
    }

    @Override
    public void showProgress() {
        // Each call creates a new dialog and replaces the reference, so later dismiss calls reach
        // only the newest one.
        this.progressHelper = WaitDialog.createWaitDialog(getActivity());
    }
}
