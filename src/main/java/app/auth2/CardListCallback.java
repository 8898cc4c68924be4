/*
 * Callbacks that receive a card pager holder with its position and filtered card list: one adds
 * expansion flags and a FlagCheck, the other a card bitmap and a ChangeCallback.
 */
package app.auth2;

import android.graphics.Bitmap;

import java.util.ArrayList;

import adapters.CardPagerAdapter;
import model.Card;


public interface CardListCallback {

    void onCardsUpdated(final CardPagerAdapter.CardHolder holder, boolean isInitial, int position, ArrayList<Card> filteredCards,
                        boolean isCardExpanded, FlagCheck checker);

    void onCardLoaded(CardPagerAdapter.CardHolder holder, Bitmap cardImage, int position, boolean useFilteredList,
                      ArrayList<Card> filteredCards, ChangeCallback callback);
}
