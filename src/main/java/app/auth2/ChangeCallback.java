package app.auth2;

/**
 * Told by the card pager when the expanded photo or signature view of a card opens or closes.
 */
public interface ChangeCallback {

    void onExpandChanged(boolean expanded);
}
