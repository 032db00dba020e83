/*
 * Mutable wrapper around one int that can be passed to a method and updated in place.
 */
package app.model2;

public class IntHolder {
    public int value;
}
