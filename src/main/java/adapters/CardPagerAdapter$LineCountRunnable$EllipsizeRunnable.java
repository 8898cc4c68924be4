package adapters;

import android.text.TextUtils;

import app.common.AppUtils;

class CardPagerAdapter$LineCountRunnable$EllipsizeRunnable implements Runnable {
    final CardPagerAdapter$LineCountRunnable lineCountRunnable;

    CardPagerAdapter$LineCountRunnable$EllipsizeRunnable(CardPagerAdapter$LineCountRunnable lineCountRunnable) {
        this.lineCountRunnable = lineCountRunnable;
    }

    @Override
    public void run() {
        // Runs one layout pass after the first auto-size. Only if the title still exceeds four
        // lines is it cut with a trailing ellipsis.
        if (this.lineCountRunnable.holder.titleText.getLineCount() > 4) {
            CardPagerAdapter.setAutoSizeText(this.lineCountRunnable.holder.titleText, AppUtils.spToPx(this.lineCountRunnable.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.lineCountRunnable.cardPagerAdapter.context, 22.0f), 1, 1);
            this.lineCountRunnable.holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
