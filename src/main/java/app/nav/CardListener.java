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

}
