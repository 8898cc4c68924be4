package com.obmeren.view;

import app.common.DialogCallback;
import organizations.Organization;


final class RetryDialogCallback implements DialogCallback {
    final ScannerWebViewClient client;

    RetryDialogCallback(ScannerWebViewClient scannerWebViewClient) {
        client = scannerWebViewClient;
    }

    @Override
    public void onInput(CharSequence input) {

    }

    @Override
    public void onItemSelected(int which, String itemName, String email,
                               Organization organization) {

    }

    @Override
    public void onPositive() {

    }

    @Override
    public void onNegative() {
        client.activity.hideWebView(client.webView);
    }
}
