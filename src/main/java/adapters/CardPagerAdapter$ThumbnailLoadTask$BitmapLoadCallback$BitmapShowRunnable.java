package adapters;

import android.graphics.Bitmap;

import app.common.AppUtils;

import model.Card;

class CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback$BitmapShowRunnable implements Runnable {
    final Bitmap val$bitmap;
    final CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback this$2;

    CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback$BitmapShowRunnable(CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback bitmapLoadCallback, Bitmap bitmap) {
        this.this$2 = bitmapLoadCallback;
        this.val$bitmap = bitmap;
    }

    @Override
    public void run() {
        // Caches the downloaded bitmap as PNG under the barcode key and the card's key; a failed
        // save is ignored.
        try {
            this.this$2.task.this$0.cardDb.saveBarCodeImage(this.this$2.val$barcodeKey, ((Card) this.this$2.val$cards.get(this.this$2.val$position)).getKey(), AppUtils.bitmapToPngBytes(this.val$bitmap));
        } catch (Exception e) {
        }
    }
}
