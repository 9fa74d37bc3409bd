/*
 * Requests settings synchronization for several accounts or for one, and resets sync counters.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

public interface SettingsSync {
    void requestInitialSync(@NonNull List<MailboxProfile> profiles);
    void requestSyncSettingsForAccount(@NonNull MailboxProfile profile);
    void resetCounters();
}
