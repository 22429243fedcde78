/*
 * Mutable holder for two strings in the public fields first and second.
 */
package app.model;

public class StringPair {

    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
