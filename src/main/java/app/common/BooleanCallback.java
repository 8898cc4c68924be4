/*
 * Callback that reports changes to a primary and a secondary boolean value.
 */
package app.common;

public interface BooleanCallback {
    void onPrimaryChanged(boolean value);

    void onSecondaryChanged(boolean value);
}
