/*
 * A single-method type that reports an int count through size2.
 */
package app.auth2;

public interface Sized{
    int size2();
}
