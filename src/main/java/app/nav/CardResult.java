/*
 * Success event that pairs the server's card response with the step that succeeded, which
 * getMessage returns.
 */
package app.nav;

import app.card.model.CardResponse;

public class CardResult {

    private CardResponse card;
    private String message;

    CardResult(CardResponse card, String step) {
        this.card = card;
        this.message = step;
    }

    public CardResponse getCard() {
        return card;
    }

    public String getMessage() {
        return this.message;
    }
}
