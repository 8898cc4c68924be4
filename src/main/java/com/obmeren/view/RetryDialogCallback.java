/*
 * Handles the page load error dialog: only the negative button acts, closing the web page and
 * restoring the scanner views through the client's activity.
 */
package com.obmeren.view;

import app.common.DialogCallback;
import organizations.Organization;


final class RetryDialogCallback implements DialogCallback {
    final ScannerWebViewClient client;

    RetryDialogCallback(ScannerWebViewClient scannerWebViewClient) {
        client = scannerWebViewClient;
    }

    @Override
    public void onTextEntered(CharSequence input) {

    }

    @Override
    public void onOptionSelected(int which, String itemName, String email,
                               Organization organization) {

    }

    @Override
    public void onPositiveButton() {

    }

    @Override
    public void onNegativeButton() {
        // Hides the web view the client was created for.
        client.activity.hideWebView(client.webView);
    }
}
