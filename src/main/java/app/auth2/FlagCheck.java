/*
 * A single test that maps a card's expanded flag to a boolean answer.
 */
package app.auth2;

public interface FlagCheck {

    boolean test(boolean isExpanded);
}
