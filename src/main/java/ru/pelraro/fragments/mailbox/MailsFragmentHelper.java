/*
 * Static initFragment takes a MailsFragment and leaves it unchanged.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

public final class MailsFragmentHelper {

    public static void initFragment(@NonNull MailsFragment fragment) {
    }
}
