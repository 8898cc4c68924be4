/*
 * A permission callback whose grant handler does nothing.
 */
package com.dorbedex.dorbedex;

import app.common.PermissionCallback;

public final class EmptyPermissionCallback implements PermissionCallback {
    EmptyPermissionCallback() {
    }

    @Override
    public void onPermissionGranted() {
    }
}
