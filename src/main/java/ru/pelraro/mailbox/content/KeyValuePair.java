/*
 * An immutable pair of strings, either of which may be null. It defines no equals or hashCode, so
 * two pairs with the same contents are still distinct map keys.
 */
package ru.pelraro.mailbox.content;

public final class KeyValuePair {
    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public String toString() {
        return "KeyValuePair{" +
                "mKey='" + mKey + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
