/*
 * Receives the result of the ID card photo load, puts either the scaled photo or the square frame
 * placeholder into the card widget views, and then pushes the service's current ID card views to
 * every ID card widget.
 */
package com.obrora;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import io.id123.responderid.R;

import app.common.AppUtils;

import images.ImageLoader;

public final class WidgetPhotoCallback implements ImageLoader.ImageLoadCallback {
    final RemoteViews views;
    final WidgetsService widgetService;

    WidgetPhotoCallback(RemoteViews views, WidgetsService widgetService) {
        this.views = views;
        this.widgetService = widgetService;
    }

    @Override
    public void onLoadFailed() {
        // Any failure while showing the placeholder is swallowed.
        try {
            views.setImageViewResource(R.id.image_card_photo, R.drawable.ph_square_frame);
            WidgetsService.WidgetUpdater.refreshIdCardWidget(WidgetsService.updater, widgetService, WidgetsService.getIdCardViews(widgetService));
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        this.views.setImageViewBitmap(R.id.image_card_photo, null);
        Bitmap compressedBitmap = AppUtils.scaleTo400(bitmap);
        this.views.setImageViewBitmap(R.id.image_card_photo, compressedBitmap);
        // The views pushed are the service's idCardViews, which WidgetsService.onStartCommand sets
        // to the same object this callback was given.
        WidgetsService.WidgetUpdater.refreshIdCardWidget(WidgetsService.updater, widgetService, WidgetsService.getIdCardViews(widgetService));
    }
}
