package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The status bar notifications of new mail and of errors. A new-mail notification shows one
 * stored push (tag = account, id from the message id) under the account's group notification.
 */
@LogConfig(logTag = "NotificationHandler", logCategory = "PUSH")
public class NotificationHandler implements NotificationUpdater {

    private static final Log LOG = Log.getLog(NotificationHandler.class);
    static final String SUMMARY_TAG = "summary";
    static final String ERROR_TAG = "error";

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
        return new ClearCommand(createCleaner(params)).execute(ArbiterProvider.getArbiter(mContext));
    }

    @NonNull
    NotificationCleaner createCleaner(ClearNotificationParams params) {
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
        clearNotification(new ClearNotificationParams.Builder(account).setMessageIds(messageId).build());
    }

    /**
     * Redraws the new-mail notifications from the stored pushes.
     */
    public void refreshNotification() {
        new LoadPushesCommand(mContext).execute(ArbiterProvider.getArbiter(mContext))
                .observe(ru.pelraro.mailbox.cmd.ThreadSchedulers.mainThread(),
                        new CommandFuture.CommandObserver<AsyncDbHandler.CommonResponse<NewMailPush, String>>() {
                            @Override
                            public void onDone(AsyncDbHandler.CommonResponse<NewMailPush, String> result) {
                                if (DatabaseCommand.statusOK(result) && result.getList() != null) {
                                    showPushes(result.getList());
                                }
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onError(Exception e) {
                                LOG.e("Unable to load pushes", e);
                            }
                        });
    }

    void showPushes(List<NewMailPush> pushes) {
        for (NewMailPush push : pushes) {
            String channel = NotificationChannelsCompat.getNewMessageChannelId(push.getProfileId());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle(push.getSender())
                    .setContentText(push.getSubject())
                    .setWhen(push.getTimestamp())
                    .setGroup(push.getProfileId())
                    .setAutoCancel(true);
            getManager().notify(push.getProfileId(), notificationId(push.getMessageId()), builder.build());
        }
    }

    public void showErrorNotification(String title, String text, String account, long folderId) {
        NotificationChannelsCompat.from(mContext).initErrorChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationChannelsCompat.ERROR_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        getManager().notify(ERROR_TAG, errorId(account, folderId), builder.build());
    }

    public void clearErrorNotification(String account) {
        getManager().cancel(ERROR_TAG, errorId(account, 0L));
    }

    @Override
    public void hideSummaryNotification(String account) {
        getManager().cancel(SUMMARY_TAG, notificationId(account));
    }

    @Override
    public void updateNotificationsBar(String account, List<NewMailPush> deleted, boolean silently) {
        updateNotificationBarSilently(account, deleted);
        refreshNotification();
    }

    @Override
    public void updateNotificationBarSilently(String account, List<NewMailPush> deleted) {
        for (NewMailPush push : deleted) {
            getManager().cancel(account, notificationId(push.getMessageId()));
        }
    }

    static int notificationId(@Nullable String key) {
        return key == null ? 0 : key.hashCode();
    }

    static int errorId(@Nullable String account, long folderId) {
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
                getParams().clear();
            } catch (SQLException e) {
                LOG.e("Unable to clear notifications " + getParams(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getSingleCommandExecutor("COMPUTATION");
        }
    }

    static class LoadPushesCommand extends DatabaseCommand<Void, NewMailPush, String> {

        LoadPushesCommand(Context context) {
            super(context, NewMailPush.class, null);
        }

        @Override
        public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) throws SQLException {
            return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder()
                    .orderBy(NewMailPush.COL_NAME_TIMESTAMP, false).query());
        }
    }
}
