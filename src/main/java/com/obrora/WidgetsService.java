/*
 * Rebuilds the ID card home-screen widget from values in shared preferences each time the service
 * is started, and pushes it through AppWidgetManager along with a fresh identity card layout.
 * onStartCommand creates both RemoteViews, fills the ID card one in populateViews, and hands each
 * to WidgetUpdater, which targets WidgetIdCardProvider or AlarmWidgetProvider. populateViews sets
 * section visibility from a few boolean and string preferences, fills the text fields, draws or
 * decodes the barcode and starts the photo load. The photo comes through WidgetPhotoCallback,
 * which reads idCardViews back through getIdCardViews and pushes the ID card widget again.
 */
package com.obrora;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import io.id123.responderid.R;

import app.common.AppUtils;
import app.common.DateFormatter;

import images.ImageLoader;

import widget.AlarmWidgetProvider;


import barcode.BarcodeGenerator;


import app.db.DashboardDatabase;
import prefs.SharedPreferenceData;
import kotlin.text.StringsKt;

public final class WidgetsService extends Service {

    /**
     * Shared instance used by every static refresh call; the constructor is private, so instances
     * come only from inside this enclosing class.
     */
    public static final WidgetUpdater updater = new WidgetUpdater();
    /**
     * Inflated from its layout with no values set in this class, then pushed to the
     * AlarmWidgetProvider widgets.
     */
    private RemoteViews identityCardViews;
    /**
     * Views of the ID card widget; replaced with a new object on every start and read back by the
     * photo callback.
     */
    private RemoteViews idCardViews;
    private SharedPreferenceData sharedPreferenceData;

    /**
     * Returns the views built by the latest onStartCommand, or null before the first start.
     */
    public static final RemoteViews getIdCardViews(WidgetsService service) {
        return service.idCardViews;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences and views are built anew on every start, so each start renders the widget
        // from the current stored values instead of patching earlier views.
        this.sharedPreferenceData = new SharedPreferenceData();
        new DashboardDatabase(this);
        this.identityCardViews = new RemoteViews(getPackageName(), R.layout.widgets_identity_card);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_id_card_layout);
        // Assigned before populateViews runs so that the photo callback created there, which
        // pushes getIdCardViews(this), sends these same views.
        this.idCardViews = remoteViews;
        populateViews(remoteViews, this.sharedPreferenceData);
        WidgetUpdater.refreshCardWidget(updater, this, this.identityCardViews);
        WidgetUpdater.refreshIdCardWidget(updater, this, this.idCardViews);
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed, which rebuilds both widgets again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The static wrappers take the instance explicitly and forward to private methods, each of
     * which pushes views to every widget of one provider.
     */
    public static final class WidgetUpdater {

        private WidgetUpdater() {
        }

        public static final void refreshIdCardWidget(WidgetUpdater widgetUpdater, Context context, RemoteViews views) {
            widgetUpdater.updateIdCardWidget(context, views);
        }

        public static final void refreshCardWidget(WidgetUpdater widgetUpdater, Context context, RemoteViews views) {
            widgetUpdater.updateCardWidget(context, views);
        }

        private void updateIdCardWidget(Context context, RemoteViews views) {
            ComponentName componentName = new ComponentName(context, WidgetIdCardProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            try {
                // updateAppWidget with a ComponentName replaces the views of all widgets of that
                // provider; failures are printed and ignored, so callers never see them.
                appWidgetManager.updateAppWidget(componentName, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateCardWidget(Context context, RemoteViews views) {
            ComponentName componentName = new ComponentName(context, AlarmWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            try {
                // Same as updateIdCardWidget, but for AlarmWidgetProvider widgets.
                appWidgetManager.updateAppWidget(componentName, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads both the field and sharedPreferenceData2, which onStartCommand passes as the same
     * object. It only records actions on remoteViews; nothing reaches the widget until a
     * WidgetUpdater refresh pushes them.
     */
    private void populateViews(RemoteViews remoteViews, SharedPreferenceData sharedPreferenceData2) {
        // A non-empty SUCCESS_DASHBOARD value picks both the card state below and the add-card
        // button's target at the end.
        CharSequence successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
        // Card state: expiry message or card info, otherwise the add-card button
        if (successDashboard.length() > 0 && !this.sharedPreferenceData.getBoolean(this, "ID_CARD_WIDGETS_NO_CARD")) {
            // With ID_CARD_DEACTIVATED false, the expiry text replaces card info and the barcode
            // area only when ID_CARD_WIDGETS_EXPIRED_DEACTIVATED holds text; if it is empty,
            // visibility stays at the layout defaults. With the flag true, card info and the
            // barcode area show.
            if (!this.sharedPreferenceData.getBoolean(this, "ID_CARD_DEACTIVATED")) {
                if (!AppUtils.isEmptyOrNull(this.sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"))) {
                    remoteViews.setTextViewText(R.id.text_expired, this.sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"));
                    remoteViews.setViewVisibility(R.id.text_expired, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.id_card_info, View.GONE);
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.GONE);
                    remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
                }
            } else {
                remoteViews.setViewVisibility(R.id.text_expired, View.GONE);
                remoteViews.setViewVisibility(R.id.id_card_info, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
            }
            // In both card states the info row shows and the add-card button hides.
            remoteViews.setViewVisibility(R.id.linear_add_card_info, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.add_card_button, View.GONE);
        } else {
            // No dashboard value, or ID_CARD_WIDGETS_NO_CARD set: card info stays visible, the
            // info row turns INVISIBLE but keeps its space, and the add-card button shows.
            remoteViews.setViewVisibility(R.id.text_expired, View.GONE);
            remoteViews.setViewVisibility(R.id.id_card_info, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.linear_add_card_info, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.add_card_button, View.VISIBLE);
        }
        remoteViews.setTextViewText(R.id.text_institute_name, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_INSTITUTE_NAME"));
        CharSequence primaryValue = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1");
        // Sets text_name: a date-typed value that passes isDate is reformatted with the stored
        // format, the literal string null in any letter case becomes blank, and any other value
        // shows raw. An empty value reaches the last branch and is set as empty text. If
        // formatDate throws, the trace is printed and text_name keeps its earlier text.
        if (primaryValue.length() != 0) {
            // The type match ignores case, so Date or DATE also counts.
            if (StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1_TYPE"), "date", true)) {
                if (new DateFormatter().isDate(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"))) {
                    try {
                        remoteViews.setTextViewText(R.id.text_name, new DateFormatter().formatDate(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"), sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"), "null", true)) {
                    remoteViews.setTextViewText(R.id.text_name, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
                } else {
                    remoteViews.setTextViewText(R.id.text_name, "");
                }
            } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"), "null", true)) {
                remoteViews.setTextViewText(R.id.text_name, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
            } else {
                remoteViews.setTextViewText(R.id.text_name, "");
            }
        } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"), "null", true)) {
            remoteViews.setTextViewText(R.id.text_name, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
        } else {
            remoteViews.setTextViewText(R.id.text_name, "");
        }
        CharSequence secIdLabel = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL");
        // Unlike the value checks, this null-string test is case-sensitive: a label of NULL shows
        // as is, while null is blanked.
        if (secIdLabel.length() != 0 && sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL") != null
                && !"null".equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL"))) {
            remoteViews.setTextViewText(R.id.sec_id_label, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL"));
        } else {
            remoteViews.setTextViewText(R.id.sec_id_label, "");
        }
        CharSequence secIdValue = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID");
        // Same rules as text_name, except that a literal null value shows -- instead of blank. An
        // empty value falls to the last branch and is set as empty text, not --.
        if (secIdValue.length() != 0) {
            if (StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_TYPE"), "date", true)) {
                if (new DateFormatter().isDate(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"))) {
                    try {
                        remoteViews.setTextViewText(R.id.sec_id_value, new DateFormatter().formatDate(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"), sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT")));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"), "null", true)) {
                    remoteViews.setTextViewText(R.id.sec_id_value, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
                } else {
                    remoteViews.setTextViewText(R.id.sec_id_value, "--");
                }
            } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"), "null", true)) {
                remoteViews.setTextViewText(R.id.sec_id_value, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
            } else {
                remoteViews.setTextViewText(R.id.sec_id_value, "--");
            }
        } else if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"), "null", true)) {
            remoteViews.setTextViewText(R.id.sec_id_value, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
        } else {
            remoteViews.setTextViewText(R.id.sec_id_value, "--");
        }
        CharSequence cardName = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_CARD_NAME");
        // With no stored card name, text_card_name keeps the text from the layout.
        if (cardName.length() != 0) {
            remoteViews.setTextViewText(R.id.text_card_name, sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_CARD_NAME"));
        }
        // The barcode area is filled only when ID_CARD_DEACTIVATED is set and a stored barcode
        // exists. With the flag clear, both code views hide. With an empty barcode, nothing here
        // changes.
        if (!this.sharedPreferenceData.getBoolean(this, "ID_CARD_DEACTIVATED")) {
            remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
        } else {
            CharSequence barcode = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE");
            if (barcode.length() != 0) {
                // This overrides the relative_place_holder visibility set in the card-state block
                // above.
                if (sharedPreferenceData2.getBoolean(this, "ID_CARD_SHOW_BAR_CODE_ALLOW")) {
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.GONE);
                }
                // The type picks the view and its match ignores case. qrcode and aztec go to
                // widget_qr_code, while code128, code39 and pdf417 go to widget_bar_code. Any
                // other type shows the placeholder image without generating anything.
                if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"), "qrcode", true)
                        && !StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"), "aztec", true)) {
                    if (!StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"), "code128", true)
                            && !StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"), "code39", true)
                            && !StringsKt.equals(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"), "pdf417", true)) {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                    } else {
                        // The image is generated from ID_CARD_WIDGETS_BARCODE_ID, while the
                        // fallback passes the separate ID_CARD_WIDGETS_BARCODE string to
                        // decodeBase64Bitmap.
                        Bitmap bitmap = BarcodeGenerator.generateBitmap(new BarcodeGenerator(), sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_ID"), new BarcodeGenerator().getType(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")), null, 4, null);
                        // Fall back to the stored barcode image
                        if (bitmap == null) {
                            bitmap = AppUtils.decodeBase64Bitmap(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE"));
                        }
                        // Exactly one of the three image views ends up visible: the generated or
                        // stored bitmap, or the placeholder when both are null.
                        if (bitmap != null) {
                            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_bar_code, View.VISIBLE);
                            remoteViews.setImageViewBitmap(R.id.widget_bar_code, bitmap);
                        } else {
                            // With neither image, both code views hide and the placeholder image
                            // shows.
                            remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_place_holder, View.VISIBLE);
                            remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                        }
                    }
                } else {
                    // The qrcode and aztec path repeats the linear one but shows the result in
                    // widget_qr_code.
                    Bitmap bitmap = BarcodeGenerator.generateBitmap(new BarcodeGenerator(), sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_ID"), new BarcodeGenerator().getType(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")), null, 4, null);
                    // Fall back to the stored barcode image
                    if (bitmap == null) {
                        bitmap = AppUtils.decodeBase64Bitmap(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_BARCODE"));
                    }
                    if (bitmap != null) {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.VISIBLE);
                        remoteViews.setImageViewBitmap(R.id.widget_qr_code, bitmap);
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                    }
                }
            }
        }
        CharSequence photoUrl = sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_URL_PHOTO");
        // A stored URL clears any earlier photo and starts a load whose callback writes into these
        // same views and pushes the ID card widget itself. With no URL, the square frame is set
        // instead.
        if (photoUrl.length() != 0) {
            remoteViews.setImageViewBitmap(R.id.image_card_photo, null);
            ImageLoader.getInstance().loadImage(sharedPreferenceData2.getString(this, "ID_CARD_WIDGETS_URL_PHOTO"), new WidgetPhotoCallback(remoteViews, this));
        } else {
            remoteViews.setImageViewResource(R.id.image_card_photo, R.drawable.ph_square_frame);
        }
        // The add-card info row opens the dashboard's card view; the add-card button leads where
        // WidgetIdCardProvider sends it, the dashboard once signed in, else the welcome screen.
        AppUtils.setDashboardWidgetClick(this, remoteViews, R.id.linear_add_card_info);
        if (successDashboard.length() > 0) {
            AppUtils.setWidgetClickDashboard(this, remoteViews, R.id.add_card_button);
        } else {
            AppUtils.setWidgetClickWelcome(this, remoteViews, R.id.add_card_button);
        }
    }
}
