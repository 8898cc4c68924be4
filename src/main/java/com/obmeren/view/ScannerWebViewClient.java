/*
 * Web view client for the scanner's information page. It shows the activity's progress from page
 * start to page finish, lets the user cancel that progress, and opens an error dialog when the
 * page itself fails to load.
 */
package com.obmeren.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.id123.responderid.R;

import app.common.AppDialogs;

class ScannerWebViewClient extends WebViewClient {
    final BarCodeScannerActivity activity;
    final WebView webView;

    ScannerWebViewClient(BarCodeScannerActivity barCodeScannerActivity,
                         WebView webView) {
        activity = barCodeScannerActivity;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.hideProgress();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.showProgress();
        activity.setProgressCancelable(true);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // Only a failure of the page's own address opens the dialog, whose negative button closes
        // the page. Errors for other resources go only to the default handling below.
        if ("https://scanner-host.example/app/identity-exchange-barcode-scanner/".equals(failingUrl)) {
            view.loadUrl("");

            // Show error dialog
            new AppDialogs(activity,
                    activity.getResources().getString(R.string.error_title),
                    activity.getResources().getString(R.string.no_internet_connection),
                    activity.getResources().getString(android.R.string.ok), new RetryDialogCallback(this));
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
