package app.nav;
import model.Card;


/**
 * Callbacks for changes to a single card, plus progress visibility.
 */
public interface CardListener {
    public void onCardAdded(Card card);
    public void onCardRemoved(Card card);
    public void onCardSelected(Card card);
    public void onCardChanged(Card card);
    public void onCardError(Card card);
    public void onCardClosed(Card card);
    public void onCardUpdated(Card card);
    public void onMessage(String message);
    public void setProgressVisible(boolean visible);

    // Actions of the card pager's info panel. The dashboard overrides them all; the full card
    // (CardCreationFragment2) shows the pager too and answers them with the callbacks above, as
    // the dashboard's own onGetHelp and onDeleteCard do: help onCardUpdated, delete onCardSelected,
    // send data onCardAdded, feedback onCardClosed, terms onCardError.
    default void onCardInfo(Card card) {}
    default void onDeleteCard(Card card) { onCardSelected(card); }
    default void onGetHelp(Card card) { onCardUpdated(card); }
    default void onGiveFeedback(Card card) { onCardClosed(card); }
    default void onSendData(Card card) { onCardAdded(card); }
    default void onTermsOfUse(Card card) { onCardError(card); }

}
