/*
 * Holder whose getString returns null here; subclasses may override it.
 */
package ru.pelraro;

import android.support.annotation.Nullable;

public class OptionalString {

    @Nullable
    public String getString() {
        return null;
    }
}
