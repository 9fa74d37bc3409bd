package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Host of a mail opened from a search: it runs the mail's loading event and is told when the
 * password of the mail's folder was not given.
 */
public interface EmailInAddressBookDialog {

    void onGetMessageEvent(MailViewFragment.GetMessageEvent event);

    void onFolderLoginCancelled(MailBoxFolder folder);
}
