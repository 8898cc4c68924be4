/*
 * Callback that reports a new position as an integer index.
 */
package app.common;

public interface IntCallback {
    void onIndexChanged(int position);

}
