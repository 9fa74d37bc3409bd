package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Searches the search's folder on the server, else every folder that the local search covers.
 * Found messages come newest first; page N (from 1) starts at the (N - 1) * 100-th of them and
 * holds up to 100 + pageSize: ImapTransport gives every offset from (N - 1) * 100 to N * 100 - 1
 * page N, and the list asks on from its offset only while an answer fills the pageSize rows after it.
 * The result is OK with the page and the number of all found messages.
 */
public class SearchCommand extends ImapNetworkCommand<MailboxSearch> {

    private static final int PAGE_STEP = 100;

    private final int mPageNumber;
    private final int mPageSize;

    public SearchCommand(Context context, MailboxContext mailboxContext, int pageNumber, int pageSize, MailboxSearch search) {
        super(context, mailboxContext, search);
        mPageNumber = pageNumber;
        mPageSize = pageSize;
    }

    @Override
    CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException, IOException {
        List<Folder> folders = new ArrayList<>();
        if (getParams().getMailBoxFolder() != null) {
            folders.add(session.getFolder(getParams().getMailBoxFolder().getId()));
        } else {
            // a virtual folder's search: the folders that the local search covers (SearchLocalCommand;
            // no IMAP folder takes its third id left out, 500009)
            for (Folder folder : session.getStore().getDefaultFolder().list("*")) {
                long id = session.getFolderId(folder);
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && id != ImapSessionCacheController.SPAM_ID
                        && id != ImapSessionCacheController.TRASH_ID) {
                    folders.add(folder);
                }
            }
        }
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        SearchTerm term = createTerm(getParams());
        List<Message> found = new ArrayList<>();
        try {
            for (Folder folder : folders) {
                folder.open(Folder.READ_ONLY);
                Message[] inFolder = term != null ? folder.search(term) : folder.getMessages();
                folder.fetch(inFolder, profile);
                for (int i = inFolder.length - 1; i >= 0; i--) {
                    found.add(inFolder[i]);
                }
            }
            // newest first: each folder's are already, the sort puts the folders' together by date
            Collections.sort(found, new Comparator<Message>() {
                @Override
                public int compare(Message first, Message second) {
                    return Long.compare(time(second), time(first));
                }
            });
            int from = (mPageNumber - 1) * PAGE_STEP;
            ImapValuesConverter converter = new ImapValuesConverter();
            List<MailMessage> messages = new ArrayList<>();
            for (int i = from; i < found.size() && messages.size() < PAGE_STEP + mPageSize; i++) {
                Message message = found.get(i);
                messages.add(converter.toMailMessage(message, session.getFolderId(message.getFolder()),
                        ((UIDFolder) message.getFolder()).getUID(message), getLogin()));
            }
            return new CommandStatus.OK<>(new SearchMailsRequestCommand.Result(messages, found.size()));
        } finally {
            for (Folder folder : folders) {
                if (folder.isOpen()) {
                    folder.close(false);
                }
            }
        }
    }

    private static long time(Message message) {
        try {
            Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
            return date != null ? date.getTime() : 0;
        } catch (MessagingException e) {
            return 0;
        }
    }

    /**
     * All given conditions must hold; the free text may be in the sender, recipients, subject or
     * body. No files condition: an IMAP account offers no search of letters with files
     * (MailFeature.ATTACHMENTS_SEARCH). Null when the search sets no condition.
     */
    static SearchTerm createTerm(MailboxSearch search) {
        List<SearchTerm> terms = new ArrayList<>();
        String text = search.getSearchText();
        if (!TextUtils.isEmpty(text)) {
            terms.add(new OrTerm(new SearchTerm[]{new FromStringTerm(text), new RecipientStringTerm(Message.RecipientType.TO, text),
                    new SubjectTerm(text), new BodyTerm(text)}));
        }
        if (!TextUtils.isEmpty(search.getFrom())) {
            terms.add(new FromStringTerm(search.getFrom()));
        }
        if (!TextUtils.isEmpty(search.getTo())) {
            terms.add(new RecipientStringTerm(Message.RecipientType.TO, search.getTo()));
        }
        if (!TextUtils.isEmpty(search.getSubject())) {
            terms.add(new SubjectTerm(search.getSubject()));
        }
        if (search.getUnread() != null) {
            // unread means the \Seen flag is not set
            terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), !search.getUnread()));
        }
        if (search.getFlagged() != null) {
            terms.add(new FlagTerm(new Flags(Flags.Flag.FLAGGED), search.getFlagged()));
        }
        if (terms.isEmpty()) {
            return null;
        }
        return terms.size() == 1 ? terms.get(0) : new AndTerm(terms.toArray(new SearchTerm[0]));
    }
}
