/*
 * Loads a page of list entries from one folder, counting offset and limit back from the newest
 * message. Message numbers are turned into a range, the range is fetched in one batch, and the
 * entries are converted newest first. The folder's counters and the newest date seen go back with
 * the page. The folder is opened read-only and always closed.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadMessagesRequest;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads one page of a folder's messages, newest first: offset and limit count from the newest
 * message. The result is OK with the page and the folder with its counters.
 */
public class LoadMessagesCommand extends ImapNetworkCommand<LoadMailsParams<Long>> {

    public LoadMessagesCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // IMAP loads the same way whoever asks, so the initiator is not kept
        super(context, params.getMailboxContext(), params);
    }

    @Override
    CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
        long folderId = getParams().getContainerId();
        Folder folder = session.getFolder(folderId);
        folder.open(Folder.READ_ONLY);
        try {
            int count = folder.getMessageCount();
            // message numbers run from 1 (oldest) to count (newest)
            int end = count - getParams().getOffset();
            int start = Math.max(end - getParams().getLimit() + 1, 1);
            List<MailMessage> messages = new ArrayList<>();
            long lastModified = 0;
            // When offset reaches count there is nothing to fetch; the page is empty, but the
            // counters are still returned.
            if (end >= 1) {
                Message[] page = folder.getMessages(start, end);
                FetchProfile profile = new FetchProfile();
                profile.add(FetchProfile.Item.ENVELOPE);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.CONTENT_INFO);
                profile.add(UIDFolder.FetchProfileItem.UID);
                // One batched fetch of envelope, flags, content info and UID for the whole range,
                // instead of one request per message.
                folder.fetch(page, profile);
                ImapValuesConverter converter = new ImapValuesConverter();
                UIDFolder uidFolder = (UIDFolder) folder;
                // Walks the range from its highest number, so the list runs newest first.
                for (int i = page.length - 1; i >= 0; i--) {
                    MailMessage message = converter.toMailMessage(page[i], folderId, uidFolder.getUID(page[i]), getLogin());
                    if (message.getDate() != null) {
                        // The newest message date in seconds; it stays 0 when no message in the
                        // page has a date.
                        lastModified = Math.max(lastModified, message.getDate().getTime() / 1000);
                    }
                    messages.add(message);
                }
            }
            MailBoxFolder container = new MailBoxFolder(folder.getName(), folderId);
            container.setAccountName(getLogin());
            // The count read before paging, not a fresh one.
            container.setMessagesCount(count);
            container.setUnreadCount(folder.getUnreadMessageCount());
            return new CommandStatus.OK<>(new LoadMessagesRequest.Result<>(messages, container, lastModified));
        } finally {
            folder.close(false);
        }
    }
}
