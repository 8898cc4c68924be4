package adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

import analytics.Analytics;

import barcode.BarcodeGenerator;

import app.common.AppUtils;


import model.Card;
import images.ImageLoader;

/**
 * Generates a card's barcode off the UI thread and caches it as PNG. It then shows it, or falls
 * back to downloading the card's image by key.
 */
class CardPagerAdapter$ThumbnailLoadTask extends AsyncTask<String, Bitmap, Bitmap> {
    final String val$barcodeKey;
    final ArrayList val$cards;
    final CardPagerAdapter.CardHolder val$holder;
    final int val$position;
    final CardPagerAdapter this$0;

    CardPagerAdapter$ThumbnailLoadTask(CardPagerAdapter cardPagerAdapter, int i, ArrayList arrayList, String str, CardPagerAdapter.CardHolder cardHolder) {
        this.this$0 = cardPagerAdapter;
        this.val$position = i;
        this.val$cards = arrayList;
        this.val$barcodeKey = str;
        this.val$holder = cardHolder;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Generator output may be null, and a null result writes nothing to cardDb.
        Bitmap codeBitmap = new BarcodeGenerator().generateBarcode(this.this$0.getBarcodeId(this.val$position, this.val$cards), new BarcodeGenerator().encodeValue(((Card) this.val$cards.get(this.val$position)).getBarcodeValue()));
        if (codeBitmap != null) {
            this.this$0.cardDb.saveBarCodeImage(this.val$barcodeKey, ((Card) this.val$cards.get(this.val$position)).getKey(), AppUtils.bitmapToPngBytes(codeBitmap));
        }
        return codeBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                this.val$holder.qrCodeImage.setVisibility(8);
                this.val$holder.barcodeImage.setVisibility(0);
                this.val$holder.barcodePlaceholder.setVisibility(8);
                // Prefers the copy read back from cardDb. If that copy is missing or cannot be
                // decoded, the freshly generated bitmap is shown.
                if (AppUtils.decodeBitmap(this.this$0.cardDb.getBarCodeImageBytes(this.val$barcodeKey)) != null) {
                    this.val$holder.barcodeImage.setImageBitmap(AppUtils.decodeBitmap(this.this$0.cardDb.getBarCodeImageBytes(this.val$barcodeKey)));
                } else {
                    this.val$holder.barcodeImage.setImageBitmap(bitmap);
                }
            } else if (!AppUtils.isEmptyOrNull(((Card) this.val$cards.get(this.val$position)).getKey())) {
                // No barcode could be generated locally, so load the image instead
                Analytics.logEvent(Analytics.BARCODE_IMAGE_DOWNLOAD, null, null);
                this.val$holder.qrCodeImage.setVisibility(8);
                this.val$holder.barcodeImage.setVisibility(0);
                this.val$holder.barcodePlaceholder.setVisibility(8);
                // Posted so the view has been laid out and getHeight/getWidth give real sizes to
                // the loader.
                this.val$holder.barcodeImage.post(() -> loadBarcodeImage(this.val$cards, this.val$position, this.val$holder, this.val$barcodeKey));
            } else {
                this.val$holder.qrCodeImage.setVisibility(8);
                this.val$holder.barcodeImage.setVisibility(8);
                this.val$holder.barcodePlaceholder.setVisibility(8);
            }
            // Text binding runs for every outcome, including the branch that hides the barcode,
            // unless an earlier step throws.
            this.this$0.bindCardText(this.val$holder, (Card) this.val$cards.get(this.val$position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBarcodeImage(ArrayList cards, int position, CardPagerAdapter.CardHolder holder, String barcodeKey) {
        ImageLoader.getInstance().load(((Card) cards.get(position)).getKey(), holder.barcodeImage, holder.barcodeImage.getHeight(), holder.barcodeImage.getWidth(), 0, new CardPagerAdapter$ThumbnailLoadTask$BitmapLoadCallback(this, cards, position, holder, barcodeKey));
    }
}
