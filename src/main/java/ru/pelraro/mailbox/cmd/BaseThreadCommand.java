package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The load of one page of a folder's list (its threads or its messages).
 *
 * @param <T> the item of the list
 */
public abstract class BaseThreadCommand<T extends Identifier<String>> extends CheckNewItemsBase<T, Long, MailBoxFolder> {

    public BaseThreadCommand(Context context, LoadMailsParams<Long> params) {
        super(context, params);
    }

    public BaseThreadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * The id of the newest message the item stands for.
     */
    protected abstract String getLastMessageKey(T item);

    /**
     * The least message key of the items, or null for none.
     */
    String findLeastMessageKey(List<T> items) {
        String least = null;
        for (T item : items) {
            String key = getLastMessageKey(item);
            if (key != null && (least == null || compareKeys(key, least) < 0)) {
                least = key;
            }
        }
        return least;
    }

    private static int compareKeys(String lhs, String rhs) {
        // Message ids are numbers as text: a longer one is the greater.
        return lhs.length() != rhs.length() ? lhs.length() - rhs.length() : lhs.compareTo(rhs);
    }

    @Override
    protected void setLastModified(MailBoxFolder container, long lastModified) {
        container.setServerLastModified(lastModified);
    }

    /**
     * The folders as stored after the merge: the loaded folder takes their counters.
     */
    protected void onFoldersUpdated(List<MailBoxFolder> folders) {
        onContainersReceived(folders);
    }
}
