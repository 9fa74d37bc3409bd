/*
 * A name-value pair that also carries a position index, so several values under one name can be
 * told apart. Equality, hashing and ordering use the name and the index, never the value.
 */
package ru.pelraro.mailbox.cmd.server;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamNameValuePair extends BasicNameValuePair implements Comparable<NameValuePair> {

    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int mIndex;

    public ParamNameValuePair(String name, String value, int index) {
        this(name, value);
        mIndex = index;
    }

    public ParamNameValuePair(String name, String value) {
        super(name, value);
    }

    /**
     * Equal only to another ParamNameValuePair with the same name and index; two pairs that differ
     * only in value count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof NameValuePair) {
            NameValuePair nameValuePair = (NameValuePair) o;
            if (getName().equals(nameValuePair.getName())) {
                if (nameValuePair instanceof ParamNameValuePair) {
                    return mIndex == ((ParamNameValuePair) nameValuePair).getIndex();
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds the index to the name's hash, so pairs at different positions in one array
        // usually hash differently.
        return getName().hashCode() * 31 + mIndex;
    }

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    /**
     * Orders by name, then by index when both are ParamNameValuePair; indexes 2 and 5 give -3.
     * Against any other pair type with the same name, it returns 0.
     */
    @Override
    public int compareTo(NameValuePair another) {
        int superCompareResult = getName().compareTo(another.getName());
        if (superCompareResult == 0) {
            if (another instanceof ParamNameValuePair) {
                return mIndex - ((ParamNameValuePair) another).getIndex();
            }
        }
        return superCompareResult;
    }

    public int getIndex() {
        return mIndex;
    }
}
