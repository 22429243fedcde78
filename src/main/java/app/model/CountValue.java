/*
 * Mutable holder for one int, changed through its public value field.
 */
package app.model;

public class CountValue {
    public int value;

    public CountValue(int value) {
        this.value = value;
    }
}
