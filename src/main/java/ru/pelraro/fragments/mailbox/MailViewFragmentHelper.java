package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.util.Collections;

public final class MailViewFragmentHelper {

    public static void clearFilters(@NonNull MailViewFragment fragment) {
        // Passing an empty map removes every filter.
        fragment.setFilters(Collections.emptyMap());
    }

}
