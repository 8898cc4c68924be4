package kc;

/**
 * A boolean that a method fills for its caller: CardPagerAdapter passes two of them to
 * buildCardItems, which sets whether the card has front and aux fields.
 */
public class CardFlags {

    private boolean value;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
