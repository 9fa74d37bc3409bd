/*
 * Reports mailbox support; returns true for every context.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

public class MailboxFeatures {

    public static boolean isSupported(Context context) {
        return true;
    }
}
