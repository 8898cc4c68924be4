package adapters;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;


import model.Card;
import images.ImageLoader;

/**
 * Receives the result of downloading a card's barcode image and toggles the holder's views, unless
 * the card is pending a barcode.
 */
class CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback implements ImageLoader.ImageLoadCallback {
    final String val$barcodeKey;
    final ArrayList val$cards;
    final CardPagerAdapter.CardHolder val$holder;
    final int val$position;
    final CardPagerAdapter$ThumbnailLoadTask task;

    CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback(CardPagerAdapter$ThumbnailLoadTask thumbnailLoadTask, ArrayList arrayList, int i, CardPagerAdapter.CardHolder cardHolder, String str) {
        this.task = thumbnailLoadTask;
        this.val$cards = arrayList;
        this.val$position = i;
        this.val$holder = cardHolder;
        this.val$barcodeKey = str;
    }

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
        // A pending card keeps its pending state and the result is ignored. The numeric values are
        // Android visibility constants: 8 is GONE, 0 VISIBLE, 4 INVISIBLE.
        if (!this.task.this$0.isPendingBarcode((Card) this.val$cards.get(this.val$position))) {
            this.val$holder.qrCodeImage.setVisibility(8);
            this.val$holder.barcodeImage.setVisibility(0);
            this.val$holder.barcodePlaceholder.setVisibility(8);
            this.val$holder.barcodeTimerText.setVisibility(8);
            this.val$holder.barcodeDate.setVisibility(8);
            this.val$holder.barcodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
            this.task.this$0.activity.runOnUiThread(new CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback$BitmapShowRunnable(this, bitmap));
        }
    }

    @Override
    public void onLoadFailed() {
        if (!this.task.this$0.isPendingBarcode((Card) this.val$cards.get(this.val$position))) {
            this.val$holder.qrCodeImage.setVisibility(8);
            this.val$holder.barcodeImage.setVisibility(8);
            this.val$holder.barcodePlaceholder.setVisibility(0);
            // INVISIBLE rather than GONE keeps the timer and date slots holding their space beside
            // the placeholder.
            this.val$holder.barcodeTimerText.setVisibility(4);
            this.val$holder.barcodeDate.setVisibility(4);
        }
    }
}
