package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.impl.MailManagerImpl;

/**
 * Edits single messages by their ids.
 */
public interface MailManager {

    MailManagerImpl.MailEditor edit(String[] ids);

    MailManagerImpl.MailEditor edit(String id);
}
