package cardinfo;

/**
 * Posted when a card's info arrives; getResponse().getCardInfo() holds the card.
 */
public class CardInfoServerEvent {

    private final CardInfoResponse response;

    public CardInfoServerEvent(CardInfoResponse response) {
        this.response = response;
    }

    public CardInfoResponse getResponse() {
        return response;
    }
}
