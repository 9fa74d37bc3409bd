package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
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
 * Searches one folder (the search's folder, else the inbox) on the server. Found messages come
 * newest first; page N (from 1) starts at the (N - 1) * 100-th of them and holds up to pageSize.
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
        long folderId = getParams().getMailBoxFolder() != null ? getParams().getMailBoxFolder().getId()
                : ImapSessionCacheController.INBOX_ID;
        Folder folder = session.getFolder(folderId);
        folder.open(Folder.READ_ONLY);
        try {
            SearchTerm term = createTerm(getParams());
            Message[] found = term != null ? folder.search(term) : folder.getMessages();
            int from = found.length - 1 - (mPageNumber - 1) * PAGE_STEP;
            List<Message> page = new ArrayList<>();
            for (int i = from; i >= 0 && page.size() < mPageSize; i--) {
                page.add(found[i]);
            }
            Message[] pageArray = page.toArray(new Message[0]);
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.ENVELOPE);
            profile.add(FetchProfile.Item.FLAGS);
            profile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(pageArray, profile);
            ImapValuesConverter converter = new ImapValuesConverter();
            List<MailMessage> messages = new ArrayList<>();
            for (Message message : pageArray) {
                messages.add(converter.toMailMessage(message, folderId, ((UIDFolder) folder).getUID(message), getLogin()));
            }
            return new CommandStatus.OK<>(new SearchMailsRequestCommand.Result(messages, found.length));
        } finally {
            folder.close(false);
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
