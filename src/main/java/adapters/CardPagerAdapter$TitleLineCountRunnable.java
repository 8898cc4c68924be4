package adapters;

import app.common.AppUtils;

class CardPagerAdapter$TitleLineCountRunnable implements Runnable {
    final CardPagerAdapter cardPagerAdapter;
    final CardPagerAdapter.CardHolder holder;

    CardPagerAdapter$TitleLineCountRunnable(CardPagerAdapter cardPagerAdapter, CardPagerAdapter.CardHolder cardHolder) {
        this.cardPagerAdapter = cardPagerAdapter;
        this.holder = cardHolder;
    }

    @Override
    public void run() {
        // Line counts need a completed layout. At four or more lines the title auto-sizes between
        // 12sp and 22sp, then a posted recheck runs.
        if (this.holder.titleView.getLineCount() >= 4) {
            CardPagerAdapter.setAutoSizeText(this.holder.titleView, AppUtils.spToPx(this.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.cardPagerAdapter.context, 22.0f), 1, 1);
            this.holder.titleView.post(new CardPagerAdapter$TitleLineCountRunnable$TitleEllipsizeRunnable(this));
        }
    }
}
