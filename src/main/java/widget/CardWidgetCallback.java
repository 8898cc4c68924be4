package widget;

/**
 * Told by CardWidgetAdapter whether the card picked for the home-screen widget is expired.
 */
public interface CardWidgetCallback {

    void setExpired(boolean status);
}
