package widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import app.common.AppUtils;
import app.common.BitmapDownloader;
import model.Card;
import model.CardField;
import prefs.SharedPreferenceData;

/**
 * Puts one card on the "ID card" home-screen widget: it writes the card's values under the
 * ID_CARD_WIDGETS_* preferences that WidgetsService reads, then starts WidgetsService to redraw
 * the widget.
 */
public class CardWidgetRenderer {

    private static final Object BARCODE_LOCK = new Object();
    private static int barcodeRequest;

    public CardWidgetRenderer() {
    }

    /**
     * Shows the card at position in cards on the widget. Nothing happens for a position outside
     * the list.
     */
    public void render(Context context, int position, ArrayList<Card> cards, SharedPreferenceData prefs) {
        if (cards == null || position < 0 || position >= cards.size()) {
            return;
        }
        Card card = cards.get(position);
        prefs.putString(context, "ID_CARD_WIDGETS_CARD_ID", card.getCardId());
        prefs.putString(context, "ID_CARD_WIDGETS_CARD_NAME", card.getName());
        prefs.putString(context, "ID_CARD_WIDGETS_INSTITUTE_NAME", card.getInstituteName());
        prefs.putBoolean(context, "ID_CARD_WIDGETS_EXPIRED", card.isExpired());
        // WidgetsService draws the codes only while ID_CARD_DEACTIVATED is true, and otherwise
        // shows the text stored under ID_CARD_WIDGETS_EXPIRED_DEACTIVATED in place of the card.
        Card.Status status = card.getStatus();
        boolean valid = status == null || status.isValid();
        prefs.putBoolean(context, "ID_CARD_DEACTIVATED", valid);
        prefs.putString(context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", valid ? "" : status.getLabel());
        prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_TYPE", card.getBarcodeType());

        // The previous card's field values go first, so a field this card lacks shows empty.
        for (String key : new String[]{"ID_CARD_WIDGETS_URL_PHOTO", "ID_CARD_WIDGETS_PRIMARY_1_LABEL",
                "ID_CARD_WIDGETS_PRIMARY_1", "ID_CARD_WIDGETS_PRIMARY_1_TYPE", "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT",
                "ID_CARD_WIDGETS_BARCODE_ID_LABEL", "ID_CARD_WIDGETS_BARCODE_ID", "ID_CARD_WIDGETS_SEC_ID_LABEL",
                "ID_CARD_WIDGETS_BARCODE_SEC_ID", "ID_CARD_WIDGETS_SEC_ID_TYPE", "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT"}) {
            prefs.remove(context, key);
        }
        // Fields are matched by key, ignoring case; keys other than these four are not shown.
        if (card.getFields() != null) {
            for (CardField field : card.getFields()) {
                String key = field.getKey();
                if (key == null) {
                    continue;
                }
                if (key.equalsIgnoreCase("thumb")) {
                    prefs.putString(context, "ID_CARD_WIDGETS_URL_PHOTO", field.getValue());
                } else if (key.equalsIgnoreCase("primary-1")) {
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1", field.getValue());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE", field.getType());
                    prefs.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", field.getDateFormat());
                } else if (key.equalsIgnoreCase("barcode-id")) {
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_ID", field.getValue());
                } else if (key.equalsIgnoreCase("sec-1")) {
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", field.getLabel());
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", field.getValue());
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_TYPE", field.getType());
                    prefs.putString(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", field.getDateFormat());
                }
            }
        }

        // The previous card's barcode image is cleared at once; the card's own image is downloaded
        // off the main thread, stored as Base64, and the widget is drawn again with it.
        final int request;
        synchronized (BARCODE_LOCK) {
            request = ++barcodeRequest;
        }
        prefs.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(null));
        final String barcodeUrl = card.getBarcodeUrl();
        if (!AppUtils.isEmptyOrNull(barcodeUrl)) {
            new Thread(() -> {
                Bitmap barcode = new BitmapDownloader().downloadBitmap(barcodeUrl);
                synchronized (BARCODE_LOCK) {
                    if (request != barcodeRequest) {
                        return;
                    }
                    prefs.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(barcode));
                }
                startWidgetsService(context);
            }).start();
        }
        startWidgetsService(context);
    }

    /**
     * Shows the card that the widget already shows (ID_CARD_WIDGETS_CARD_ID, matched ignoring
     * case) with its values from cards. Nothing happens when cards does not hold it.
     */
    public void renderCardList(Context context, ArrayList<Card> cards, SharedPreferenceData prefs) {
        String widgetCardId = prefs.getString(context, "ID_CARD_WIDGETS_CARD_ID");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getCardId() != null && cards.get(i).getCardId().equalsIgnoreCase(widgetCardId)) {
                render(context, i, cards, prefs);
                return;
            }
        }
    }

    private static void startWidgetsService(Context context) {
        if (context instanceof Activity) {
            try {
                AppUtils.startWidgetsService((Activity) context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
