package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Screen actions a fragment asks of its activity.
 */
public interface UiCallbacks {

    void onProfileChanged(MailboxProfile profile);
}
