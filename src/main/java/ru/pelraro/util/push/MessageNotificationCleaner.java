/*
 * Narrows the base cleaner to specific message ids. It runs one push command per id in sequence,
 * waits for each one, adds the returned items to a synchronized ordered set and sums the reported
 * counts. It then returns one combined response. updateAction passes the accumulated items to
 * updateNotificationBarSilently.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandByMessageId;
import ru.pelraro.mailbox.cmd.database.PushDbResultHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class MessageNotificationCleaner extends BaseNotificationCleaner {

    private final String[] mMessageIds;
    private final Set<NewMailPush> mDeletedItems;

    public MessageNotificationCleaner(Context context,
                                      NotificationUpdater notificationUpdater,
                                      String profileId,
                                      String[] messageIds) {
        super(context, notificationUpdater, profileId);
        // Copying the array keeps later changes by the caller from altering the ids; messageIds
        // must be non-null, because its length is read.
        mMessageIds = Arrays.copyOf(messageIds, messageIds.length);
        mDeletedItems = Collections.synchronizedSet(new LinkedHashSet<NewMailPush>());
    }

    @Override
    protected void updateAction() {
        getNotificationUpdater().updateNotificationBarSilently(getAccount(), getEntities());
    }

    /**
     * Returns a new list on every call, so callers cannot change the internal set through it.
     */
    public List<NewMailPush> getEntities() {
        return new ArrayList<>(mDeletedItems);
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> deleteAction() {
        // A running sum of each command's count; the set removes duplicates, so this count can
        // exceed the list size when two ids return the same item.
        int countOfRemoved = 0;
        // An empty id array skips the loop and yields a count of 0, so the base clear logs that
        // nothing was deleted.
        for (String messageId : mMessageIds) {
            GetPushDbCommandByMessageId.MessageIdParams messageIdParams = new GetPushDbCommandByMessageId.MessageIdParams(mProfileId, messageId);
            PushDbResultHandler pushDbResultHandler = new PushDbResultHandler();
            try {
                AsyncDbHandler.CommonResponse<NewMailPush, String> response =
                        new GetPushDbCommandByMessageId<NewMailPush, String>(getContext(), messageIdParams, pushDbResultHandler)
                                .execute(ArbiterProvider.getArbiter(getContext())).get();
                mDeletedItems.addAll(response.getList() == null ? Collections.<NewMailPush>emptySet() : response.getList());
                countOfRemoved += response.getCount();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Ids after the interrupted one are not processed, but items gathered before it
                // stay in mDeletedItems.
                return new AsyncDbHandler.CommonResponse<>(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        // The list includes items gathered by earlier calls on this instance, while the count
        // covers only this call.
        return new AsyncDbHandler.CommonResponse<>(new ArrayList<>(mDeletedItems), countOfRemoved, null);
    }

    @Override
    public String toString() {
        return "MessageNotificationCleaner{" +
                "mMessageIds=" + Arrays.toString(mMessageIds) +
                '}';
    }

}
