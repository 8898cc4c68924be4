package adapters;

import android.text.TextUtils;

import app.common.AppUtils;

class CardPagerAdapter$TitleLineCountRunnable$TitleEllipsizeRunnable implements Runnable {
    final CardPagerAdapter$TitleLineCountRunnable titleLineCountRunnable;

    CardPagerAdapter$TitleLineCountRunnable$TitleEllipsizeRunnable(CardPagerAdapter$TitleLineCountRunnable cardPagerAdapter$TitleLineCountRunnable) {
        this.titleLineCountRunnable = cardPagerAdapter$TitleLineCountRunnable;
    }

    @Override
    public void run() {
        // Second pass after the posted auto-size: if titleView still wraps past four lines, a
        // trailing ellipsis truncates it. This check is strict >, where the first pass uses >=.
        if (this.titleLineCountRunnable.holder.titleView.getLineCount() > 4) {
            CardPagerAdapter.setAutoSizeText(this.titleLineCountRunnable.holder.titleView, AppUtils.spToPx(this.titleLineCountRunnable.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.titleLineCountRunnable.cardPagerAdapter.context, 22.0f), 1, 1);
            this.titleLineCountRunnable.holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
