/*
 * Mutable box for one int, read and written through its public value field.
 */
package app.model;

public class IntValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }
}
