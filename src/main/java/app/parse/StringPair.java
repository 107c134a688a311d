/*
 * Mutable key and value strings, both null until set; equality is by identity.
 */
package app.parse;

public final class StringPair {
    public String key;
    public String value;
}
