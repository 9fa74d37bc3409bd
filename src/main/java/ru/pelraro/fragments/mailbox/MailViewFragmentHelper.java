package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.util.Collections;

public final class MailViewFragmentHelper {

    public static void clearFilters(@NonNull MailViewFragment fragment) {
        // An empty map drops every stored ad header value; the ads request then goes out without them.
        fragment.setAdsHeaderValues(Collections.emptyMap());
    }

}
