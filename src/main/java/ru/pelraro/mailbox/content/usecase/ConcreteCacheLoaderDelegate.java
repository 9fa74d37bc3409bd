package ru.pelraro.mailbox.content.usecase;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailListItemCountVisitor;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.UseCaseAccessor;

/**
 * Reads one kind of mail item (messages or threads) from an entity manager's cache. The unread
 * count is the folder's when the container is a folder, else that of the items read; meta threads
 * are placed among the items when allowed and enabled.
 */
public class ConcreteCacheLoaderDelegate<T extends MailItem<?>, ID> implements CacheLoaderDelegate<ID, MailItemsHolder<T>> {

    private final UseCaseAccessor mAccessor;
    private final EntityManager<T, ID> mEntityManager;
    private final DataManager mDataManager;

    public ConcreteCacheLoaderDelegate(UseCaseAccessor accessor, EntityManager<T, ID> entityManager, DataManager dataManager) {
        mAccessor = accessor;
        mEntityManager = entityManager;
        mDataManager = dataManager;
    }

    @Override
    public String[] getContentTypes() {
        return mEntityManager.getContentTypes();
    }

    @Override
    public void load(final ID containerId, final boolean allowMetaThreads, final int limit, final Listener<MailItemsHolder<T>> listener) {
        mAccessor.access(new AccessibilityAction() {
            @Override
            public void access(final AccessCallBackHolder holder) throws AccessibilityException {
                mEntityManager.getFromCache(containerId)
                        .withAccessCallBack(holder)
                        .limit(limit)
                        .load()
                        .observe(ThreadSchedulers.mainThread(), new ArbiterCallback<List<T>>() {
                            @Override
                            public void onDone(List<T> items) {
                                onItemsLoaded(holder, containerId, allowMetaThreads, limit, items, listener);
                            }
                        });
            }
        });
    }

    /**
     * A full page means the server may hold more; so does a folder holding more messages than are
     * listed (a refresh may leave one row of the next page, which that page then reads alone). An
     * empty list waits for its first load instead.
     */
    public static boolean hasMoreItems(int limit, List<? extends MailListItem<?>> items, @Nullable MailBoxFolder folder) {
        if (limit <= 0 || items.size() >= limit) {
            return limit > 0;
        }
        if (folder == null || items.isEmpty()) {
            return false;
        }
        int listed = 0;
        for (MailListItem<?> item : items) {
            listed += item.acceptVisitor(new MailListItemCountVisitor());
        }
        return folder.getMessagesCount() > listed;
    }

    private void onItemsLoaded(AccessCallBackHolder holder, ID containerId, boolean allowMetaThreads, int limit,
                               final List<T> items, final Listener<MailItemsHolder<T>> listener) {
        MailBoxFolder folder = containerId instanceof Long ? mDataManager.getFolder(holder, (Long) containerId) : null;
        final long unreadCount = folder != null ? folder.getUnreadMessagesCount() : countUnread(items);
        final boolean hasMoreItems = hasMoreItems(limit, items, folder);
        boolean hasMessagesOnServer = folder != null ? folder.getMessagesCount() > 0 : !items.isEmpty();
        final MailItemListState state = new MailItemListState(!items.isEmpty(), hasMessagesOnServer, unreadCount > 0);
        if (allowMetaThreads && mDataManager.isMetaThreadEnabled() && !items.isEmpty()) {
            mDataManager.getMetaThreadManager().locateMetaThreads(items)
                    .observe(ThreadSchedulers.mainThread(), new ArbiterCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            listener.onLoaded(unreadCount, new MailItemsHolder<T>(items, getPosition(result)), hasMoreItems, state);
                        }
                    });
        } else {
            listener.onLoaded(unreadCount, new MailItemsHolder<T>(items), hasMoreItems, state);
        }
    }

    @Nullable
    private static MetaThreadsPosition getPosition(Object result) {
        if (CommandStatusHelper.statusOK(result)) {
            Object data = ((CommandStatus<?>) result).getData();
            if (data instanceof MetaThreadsPosition) {
                return (MetaThreadsPosition) data;
            }
        }
        return null;
    }

    private static long countUnread(List<? extends MailItem<?>> items) {
        long unread = 0;
        for (MailItem<?> item : items) {
            if (item instanceof MailMessage && ((MailMessage) item).isUnread()
                    || item instanceof MailThreadRepresentation && ((MailThreadRepresentation) item).isUnread()) {
                unread++;
            }
        }
        return unread;
    }
}
