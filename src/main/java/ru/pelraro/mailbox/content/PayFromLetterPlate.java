/*
 * Maps a configuration name to a plate kind: "dataset" means RECEIPT_VIEW and "promo" means
 * ABANDONED_CART.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum PayFromLetterPlate {
    RECEIPT_VIEW("dataset"), ABANDONED_CART("promo");

    private final String configName;

    PayFromLetterPlate(String configName) {
        this.configName = configName;
    }

    @Nullable
    public static PayFromLetterPlate from(@NonNull String nameValue) {
        // The lookup is a case-insensitive scan. An unknown name returns null, which callers must
        // check.
        for (PayFromLetterPlate value : values()) {
            if (value.configName.equalsIgnoreCase(nameValue)) {
                return value;
            }
        }
        return null;
    }
}
