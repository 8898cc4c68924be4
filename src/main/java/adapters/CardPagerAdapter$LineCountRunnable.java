package adapters;

import app.common.AppUtils;

class CardPagerAdapter$LineCountRunnable implements Runnable {
    final CardPagerAdapter cardPagerAdapter;
    final CardPagerAdapter.CardHolder holder;

    CardPagerAdapter$LineCountRunnable(CardPagerAdapter cardPagerAdapter, CardPagerAdapter.CardHolder cardHolder) {
        this.cardPagerAdapter = cardPagerAdapter;
        this.holder = cardHolder;
    }

    @Override
    public void run() {
        // getLineCount is only meaningful after layout. At four or more lines the text shrinks,
        // and the recheck is posted so it sees the new layout.
        if (this.holder.titleText.getLineCount() >= 4) {
            CardPagerAdapter.setAutoSizeText(this.holder.titleText, AppUtils.spToPx(this.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.cardPagerAdapter.context, 22.0f), 1, 1);
            this.holder.titleText.post(new CardPagerAdapter$LineCountRunnable$EllipsizeRunnable(this));
        }
    }
}
