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

    // Actions of the card pager's info panel. Only the dashboard shows the pager and overrides them.
    default void onCardInfo(Card card) {}
    default void onDeleteCard(Card card) {}
    default void onGetHelp(Card card) {}
    default void onGiveFeedback(Card card) {}
    default void onSendData(Card card) {}
    default void onTermsOfUse(Card card) {}

}
