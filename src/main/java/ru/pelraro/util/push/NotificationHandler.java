/*
 * Shows the app's status bar notifications. A new-mail push is saved to the notification table,
 * then a database command reloads the account's stored pushes and showPushes posts one
 * notification per push, tagged with the account and keyed by the message id's hash. Errors go to
 * their own channel under ERROR_TAG, with an id derived from the account and the folder. Clearing
 * goes from ClearNotificationParams through createCleaner to a cleaner that receives this handler.
 * Database results are handled on the main thread through DoneObserver. The only state is the
 * application context, so from() may create a new instance for each call.
 */
package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.my.mail.R;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchSmartReplyCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.PushFolderSyncJob;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.TimeUtils;

/**
 * The status bar notifications of new mail and of errors. A new-mail notification shows one
 * stored push (tag = account, id from the message id) under the account's group notification.
 */
@LogConfig(logTag = "NotificationHandler", logCategory = "PUSH")
public class NotificationHandler implements NotificationUpdater {

    private static final Log LOG = Log.getLog(NotificationHandler.class);
    static final String SUMMARY_TAG = "summary";
    static final String ERROR_TAG = "error";
    private static final String ERROR_ACCOUNT_EXTRA = "error_account";
    /**
     * Every push's PendingIntents use its notification id as the request code, so intents of
     * different messages stay apart. FLAG_UPDATE_CURRENT refreshes the extras when the same push
     * is drawn again.
     */
    private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * The answer's intent gets the typed text (RemoteInput) filled in.
     */
    private static final int PENDING_FLAGS_MUTABLE = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

    private final Context mContext;

    private NotificationHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NotificationHandler from(Context context) {
        return new NotificationHandler(context);
    }

    /**
     * Removes the pushes the params name from the database, then their notifications.
     */
    public CommandFuture<Void> clearNotification(ClearNotificationParams params) {
        // The cleaner runs inside ClearCommand on the computation executor, and the returned
        // future finishes once clear() returns.
        return new ClearCommand(createCleaner(params)).execute(ArbiterProvider.getArbiter(mContext));
    }

    @NonNull
    NotificationCleaner createCleaner(ClearNotificationParams params) {
        // Message ids take precedence over a folder id. Params with neither get the base cleaner
        // for the whole account.
        BaseNotificationCleaner cleaner;
        if (params.getMessageIds() != null) {
            cleaner = new MessageNotificationCleaner(mContext, this, params.getAccount(), params.getMessageIds());
        } else if (params.getFolderId() != null) {
            cleaner = new FolderNotificationCleaner(mContext, this, params.getAccount(), params.getFolderId());
        } else {
            cleaner = new BaseNotificationCleaner(mContext, this, params.getAccount());
        }
        if (!params.shouldUpdateNotifications()) {
            cleaner.dontUpdateNotifications();
        }
        return cleaner;
    }

    /**
     * The user answered a message with a smart reply: its notification goes.
     */
    public void closeNotificationWithSmartReply(String account, String messageId) {
        // Clears only this message, with the default redraw of the remaining notifications.
        clearNotification(new ClearNotificationParams.Builder(account).setMessageIds(messageId).build());
    }

    /**
     * A new-mail push arrived: it is stored in the notification table, then the account's
     * notifications are drawn again from the stored pushes and the push's folder is synced, so its
     * message is there for the notification's actions; where the configuration asks for smart
     * replies, they are fetched for the stored pushes, which draws them once more.
     */
    public void onNewMailPush(final NewMailPush push) {
        // The redraw runs only after the save has finished, because updateNotifications reads the
        // stored pushes and the new row must already be there.
        new SavePushCommand(mContext, push).execute(ArbiterProvider.getArbiter(mContext))
                .observe(ThreadSchedulers.mainThread(), new DoneObserver<AsyncDbHandler.CommonResponse<NewMailPush, String>>() {
                    @Override
                    public void onDone(AsyncDbHandler.CommonResponse<NewMailPush, String> result) {
                        // The push's profile id is used as the account. The empty list means
                        // nothing is cancelled first; the account's notifications are only
                        // redrawn.
                        updateNotifications(push.getProfileId(), Collections.<NewMailPush>emptyList());
                        // Schedules a network-bound sync of just the push's folder. That folder is
                        // 0 when the payload had none.
                        Locator.from(mContext).locate(JobDispatcher.class).schedule(new JobParams.Builder(new PushFolderSyncJob(
                                Collections.singleton(new PushFolderSyncJob.SyncEntry(push.getFolderId(), push.getProfileId()))))
                                .setRequiresNetwork().build());
                        // Runs after the save, so the prefetch can see the new row.
                        if (needSmartReplies()) {
                            new PrefetchSmartReplyCmd(mContext, new BaseMailboxContext(new MailboxProfile(push.getProfileId())),
                                    new TimeUtils.TimeProvider()).execute(ArbiterProvider.getArbiter(mContext));
                        }
                    }
                });
    }

    /**
     * Redraws the new-mail notifications of every account from the stored pushes.
     */
    public void refreshNotification() {
        // Each account is redrawn on its own with its login as the key, and each redraw starts its
        // own command.
        for (MailboxProfile profile : CommonDataManager.from(mContext).getAccounts()) {
            updateNotifications(profile.getLogin(), Collections.<NewMailPush>emptyList());
        }
    }

    private void updateNotifications(String account, List<NewMailPush> deleted) {
        // The command is kept in a final local so that onDone can read both its deleted entities
        // and its pushes after it has run.
        final UpdatePushesCommand command = new UpdatePushesCommand(mContext, account, needSmartReplies(), deleted);
        command.execute(ArbiterProvider.getArbiter(mContext))
                .observe(ThreadSchedulers.mainThread(), new DoneObserver<Object>() {
                    @Override
                    public void onDone(Object result) {
                        for (Entity.NotificationData data : command.getDeletedEntities()) {
                            // Cancels with the same tag and id that showPushes posted with: the
                            // profile id, and the hash of the message id.
                            getManager().cancel(data.getPush().getProfileId(), notificationId(data.getPush().getMessageId()));
                        }
                        // Posting again with an existing tag and id replaces that notification, so
                        // a redraw updates notifications instead of duplicating them.
                        showPushes(command.getPushes());
                    }
                });
    }

    private boolean needSmartReplies() {
        Configuration configuration = ConfigurationRepository.from(mContext).getConfiguration();
        // Smart replies depend on the configuration's setting for the current push types, and the
        // setting is read again on every call.
        return configuration.getNotificationSmartRepliesSettings().isEnabled(configuration.getPushTypes());
    }

    /**
     * One notification a push: a tap opens the message on the read screen, a swipe clears the push
     * (ClearStatusBarReceiver), its actions mark it read, delete it or answer it (MailServiceImpl),
     * the answer offering the message's smart replies as choices.
     */
    void showPushes(List<Entity.NotificationData> pushes) {
        for (Entity.NotificationData data : pushes) {
            NewMailPush push = data.getPush();
            String account = push.getProfileId();
            String[] mails = {push.getMessageId()};
            // Example: message id "m1" gives "m1".hashCode(). This value is both the notification
            // id and the request code of every PendingIntent below.
            int id = notificationId(push.getMessageId());
            boolean hasSmartChoices = !data.getSmartReplies().isEmpty();
            // Ensures the account's channel exists before the notification is posted to it (API
            // 26+).
            NotificationChannelsCompat.from(mContext).initNewMessageUserChannel(account);

            Intent read = HeaderInfoBuilder.createFromPush(push).getViewActivityIntent(mContext)
                    .putExtra("from_push", true);
            Intent swipe = new Intent(mContext, ClearStatusBarReceiver.class)
                    .putExtra("account_id", account)
                    .putExtra("message_id", mails)
                    .putExtra("extra_has_smart_choices", hasSmartChoices);
            // Copies the smart reply texts in their stored order. The array is empty when the push
            // has none, and the reply then offers free text only.
            CharSequence[] choices = new CharSequence[data.getSmartReplies().size()];
            for (int i = 0; i < choices.length; i++) {
                choices[i] = data.getSmartReplies().get(i).getSmartReplyContent();
            }
            RemoteInput replyInput = new RemoteInput.Builder("extra_reply_msg")
                    .setLabel(mContext.getString(R.string.notification_reply_hint))
                    .setChoices(choices)
                    .build();
            // The reply intent is built mutable so the system can add the RemoteInput text to it.
            // The other intents use the immutable flags.
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                    mContext.getString(R.string.notification_action_reply),
                    PendingIntent.getService(mContext, id, actionIntentFor("ru.pelraro.mailapp.service.REPLY_MAIL",
                            account, mails, hasSmartChoices)
                            .putExtra("extra_is_smart_reply_from_notification", hasSmartChoices), PENDING_FLAGS_MUTABLE))
                    .addRemoteInput(replyInput)
                    .build();

            String channel = NotificationChannelsCompat.getNewMessageChannelId(account);
            // setGroup(account) groups an account's notifications together. setAutoCancel removes
            // the notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle(push.getSender())
                    .setContentText(push.getSubject())
                    .setWhen(push.getTimestamp())
                    .setGroup(account)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(mContext, id, read, PENDING_FLAGS))
                    .setDeleteIntent(PendingIntent.getBroadcast(mContext, id, swipe, PENDING_FLAGS))
                    .addAction(android.R.drawable.ic_menu_view, mContext.getString(R.string.notification_action_read),
                            PendingIntent.getService(mContext, id, actionIntentFor("ru.pelraro.mailapp.service.MARK_READ_MAIL",
                                    account, mails, hasSmartChoices), PENDING_FLAGS))
                    .addAction(android.R.drawable.ic_menu_delete, mContext.getString(R.string.delete),
                            PendingIntent.getService(mContext, id, actionIntentFor("ru.pelraro.mailapp.service.REMOVE_MAIL",
                                    account, mails, hasSmartChoices), PENDING_FLAGS))
                    .addAction(reply);
            // The account tag keeps notifications of different accounts apart even when their
            // message id hashes are equal.
            getManager().notify(account, id, builder.build());
        }
    }

    private Intent actionIntentFor(String action, String account, String[] mails, boolean hasSmartChoices) {
        return new Intent(action).setClass(mContext, MailServiceImpl.class)
                .putExtra("account", account)
                .putExtra("mails", mails)
                .putExtra("extra_has_smart_choices", hasSmartChoices);
    }

    public void showErrorNotification(String title, String text, String account, long folderId) {
        // The error channel is created before posting (API 26+).
        NotificationChannelsCompat.from(mContext).initErrorChannel();
        Bundle extras = new Bundle();
        // The account is stored in the extras so that clearErrorNotification can later find this
        // account's errors for any folder.
        extras.putString(ERROR_ACCOUNT_EXTRA, account);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationChannelsCompat.ERROR_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .addExtras(extras)
                .setAutoCancel(true);
        // One error per account and folder: a new error for the same pair replaces the old one.
        getManager().notify(ERROR_TAG, errorId(account, folderId), builder.build());
    }

    public void clearErrorNotification(String account) {
        // This cancels only the folder-0 id and works on every API level. The scan below catches
        // the other folders, but getActiveNotifications exists only from API 23, so older versions
        // clear just this one.
        getManager().cancel(ERROR_TAG, errorId(account, 0L));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification sbn : getManager().getActiveNotifications()) {
                if (ERROR_TAG.equals(sbn.getTag()) && sbn.getNotification().extras != null
                        && TextUtils.equals(account, sbn.getNotification().extras.getString(ERROR_ACCOUNT_EXTRA))) {
                    getManager().cancel(ERROR_TAG, sbn.getId());
                }
            }
        }
    }

    @Override
    public void hideSummaryNotification(String account) {
        // Uses SUMMARY_TAG together with the hash of the account as the id.
        getManager().cancel(SUMMARY_TAG, notificationId(account));
    }

    @Override
    public void updateNotificationsBar(String account, List<NewMailPush> deleted, boolean silently) {
        // Cancels the deleted notifications right away, then reloads and redraws the remaining
        // ones through a database command.
        updateNotificationBarSilently(account, deleted);
        updateNotifications(account, deleted);
    }

    @Override
    public void updateNotificationBarSilently(String account, List<NewMailPush> deleted) {
        for (NewMailPush push : deleted) {
            // Only the tag and the message id hash are needed to cancel. The rows themselves are
            // not touched here.
            getManager().cancel(account, notificationId(push.getMessageId()));
        }
    }

    static int notificationId(@Nullable String key) {
        // A null key gives 0. Otherwise the key's String.hashCode is used, so equal ids always map
        // to the same notification.
        return key == null ? 0 : key.hashCode();
    }

    static int errorId(@Nullable String account, long folderId) {
        // Folds the long like Long.hashCode does. Example: account null and folderId 5 give 31*0+5
        // = 5; folderId 4294967297 gives (4294967297 ^ 1) cast to int, which is 0. The
        // multiplication by 31 wraps on overflow.
        return 31 * notificationId(account) + (int) (folderId ^ (folderId >>> 32));
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs a cleaner. Not on the database executor: the cleaners start database commands and wait
     * for them, which a command already on that single executor would wait for forever.
     */
    static class ClearCommand extends Command<NotificationCleaner, Void> {

        ClearCommand(NotificationCleaner cleaner) {
            super(cleaner);
        }

        @Nullable
        @Override
        protected Void onExecute(CommandExecutors executors) {
            try {
                // clear() may block while it waits for database commands, which is why this
                // command does not run on the database executor.
                getParams().clear();
            } catch (SQLException e) {
                LOG.e("Unable to clear notifications " + getParams(), e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor's thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            // SQL failures are logged above and not rethrown, so the command itself returns null
            // either way.
            return null;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            // The single-thread computation executor, per the class comment above.
            return executors.getSingleCommandExecutor("COMPUTATION");
        }
    }

    /**
     * Observes a command for its result only: a cancelled command does nothing, a failed one is
     * logged.
     */
    private abstract static class DoneObserver<T> implements CommandFuture.CommandObserver<T> {

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            // Every observer logs here with the same message, whether it watches the save or the
            // redraw.
            LOG.e("Unable to update the notifications", e);
        }
    }

    /**
     * Stores a push (one row a message id).
     */
    static class SavePushCommand extends DatabaseCommand<NewMailPush, NewMailPush, String> {

        SavePushCommand(Context context, NewMailPush push) {
            super(context, NewMailPush.class, push);
        }

        @Override
        public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) throws SQLException {
            // createOrUpdate inserts the push or updates the row with the same message id. The
            // response carries the number of changed rows.
            return new AsyncDbHandler.CommonResponse<>(dao.createOrUpdate(getParams()).getNumLinesChanged());
        }
    }
}
