/*
 * Handles queue intents on the IntentService worker thread, one intent after another. send looks
 * up the queued params by id, reports SENDING or WAITING, and runs the account transport's send
 * command. It blocks on each Future, then deletes the params and reports SENT, or reports an error
 * and keeps them. The static set of cancelled logins is shared across intents. It is checked
 * before and after the send, so a logout during a send leaves no report. ExecutionException ends
 * the current intent.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.utils.Locator;

/**
 * Sends the queued messages one at a time in the background and reports each state to the
 * SendMessageProgressHolder. A message leaves the queue once it is sent; one that failed stays
 * and can be retried ("com.my.mail.RETRY_MAIL" with "notification_id" = its queue id) or taken
 * back to the compose screen ("com.my.mail.EDIT_NEW_MAIL" with "params_id").
 */
@LogConfig(logLevel = Level.D, logTag = "SendMailService")
public class SendMailService extends IntentService {

    private static final Log LOG = Log.getLog(SendMailService.class);

    /**
     * The first three actions are started by the static helpers below. RETRY and EDIT carry other
     * names and are sent from outside this class.
     */
    static final String ACTION_SEND = "ru.pelraro.action.SEND_QUEUED_MAIL";
    static final String ACTION_SEND_OUTDATED = "ru.pelraro.action.SEND_OUTDATED_MAILS";
    static final String ACTION_DISCARD_OUTDATED = "ru.pelraro.action.DISCARD_OUTDATED_MAILS";
    static final String ACTION_RETRY = "com.my.mail.RETRY_MAIL";
    static final String ACTION_EDIT = "com.my.mail.EDIT_NEW_MAIL";
    private static final String EXTRA_PARAMS_ID = "params_id";

    /**
     * Accounts whose sending was cancelled by logout; their queued messages are skipped.
     */
    private static final Set<String> sCancelledLogins = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name becomes the name of the IntentService worker thread.
     */
    public SendMailService() {
        super("SendMailService");
    }

    public static void startSending(Context context, SendMessagePersistParamsImpl params) {
        // A new message for the login lifts an earlier logout cancel, so that account sends again.
        sCancelledLogins.remove(params.getLogin());
        context.startService(new Intent(context, SendMailService.class)
                .setAction(ACTION_SEND)
                .putExtra(EXTRA_PARAMS_ID, params.getId()));
    }

    public static void cancelSending(Context context, String login) {
        // Nothing running is interrupted here. send checks the set before starting and after the
        // command ends.
        sCancelledLogins.add(login);
    }

    public static void sendOutdatedMessages(Context context) {
        context.startService(new Intent(context, SendMailService.class).setAction(ACTION_SEND_OUTDATED));
    }

    public static void discardOutdatedMessages(Context context) {
        context.startService(new Intent(context, SendMailService.class).setAction(ACTION_DISCARD_OUTDATED));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        try {
            switch (intent.getAction()) {
                case ACTION_SEND:
                    // A missing extra gives -1, which select turns into null, so nothing is sent.
                    send(intent.getLongExtra(EXTRA_PARAMS_ID, -1));
                    break;
                case ACTION_RETRY:
                    // The id is read as an int because report sets the notification id to the
                    // queue id's intValue. It is widened back to long here.
                    send(intent.getIntExtra("notification_id", -1));
                    break;
                case ACTION_EDIT:
                    edit(select(intent.getLongExtra(EXTRA_PARAMS_ID, -1)));
                    break;
                case ACTION_SEND_OUTDATED:
                    // The outdated messages are sent in list order on this thread. Messages of
                    // cancelled logins are skipped inside send.
                    for (SendMessagePersistParamsImpl params : getOutdated()) {
                        send(params);
                    }
                    break;
                case ACTION_DISCARD_OUTDATED:
                    for (SendMessagePersistParamsImpl params : getOutdated()) {
                        // Discarding removes each outdated message from the queue without
                        // reporting anything.
                        execute(new DeleteSendMessageParamsCmd(this, params.getId()).execute(getExecutors()));
                    }
                    break;
                default:
                    break;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the thread's owner can see it. The rest of this
            // intent's work is dropped.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // One failed command stops the intent. With ACTION_SEND_OUTDATED the messages after it
            // stay unsent until the next intent.
            LOG.e("Sending failed", e);
        }
    }

    private List<SendMessagePersistParamsImpl> getOutdated() throws ExecutionException, InterruptedException {
        // get blocks the worker thread until the query ends. A null list counts as empty.
        List<SendMessagePersistParamsImpl> list = CommonDataManager.from(this).getOutdatedSendingMessages().get();
        return list != null ? list : Collections.<SendMessagePersistParamsImpl>emptyList();
    }

    private void send(long paramsId) throws ExecutionException, InterruptedException {
        SendMessagePersistParamsImpl params = select(paramsId);
        if (params != null) {
            send(params);
        }
    }

    /**
     * The queued letter, or null when it is no longer in the queue.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    private SendMessagePersistParamsImpl select(long paramsId) throws ExecutionException, InterruptedException {
        // A negative id means the extra was missing, so the database is not queried.
        if (paramsId < 0) {
            return null;
        }
        Object result = execute(new SelectSendMessagePersistParamsById(this, paramsId).execute(getExecutors()));
        // Only an OK status is cast to CommonResponse. Any other status gives null, as if the
        // message were gone.
        return DatabaseCommand.statusOK(result)
                ? ((AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>) result).getItem() : null;
    }

    /**
     * The letter leaves the queue and opens in the compose screen with its recipients, subject,
     * text and files, its type and reason, and the letter it answers or forwards or the draft it
     * leaves.
     */
    private void edit(@Nullable SendMessagePersistParamsImpl params) throws ExecutionException, InterruptedException {
        if (params == null) {
            return;
        }
        // The message is removed from the queue before the compose screen opens, so it cannot be
        // sent again from the queue. If the delete fails, no screen opens.
        execute(new DeleteSendMessageParamsCmd(this, params.getId()).execute(getExecutors()));
        NewMailParameters.Builder letter = new NewMailParameters.Builder().setText(params.getMessageBodyPlain());
        for (MailAttacheEntry entry : params.createAttachmentsEditor().getEntries()) {
            letter.addAttachment(entry);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service, not
        // from an activity.
        startActivity(new Intent(this, WriteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_EMAIL, new String[]{params.getTo()})
                .putExtra(Intent.EXTRA_SUBJECT, params.getSubject())
                .putExtra("extra_send_type", params.getSendMessageType())
                .putExtra("extra_send_reason", params.getSendMessageReason())
                .putExtra("sending_message_id", params.getSendingModeMessageId())
                .putExtra("extra_new_mail_params", (Parcelable) letter.build()));
    }

    private void send(SendMessagePersistParamsImpl params) throws ExecutionException, InterruptedException {
        String login = params.getLogin();
        // A message of a logged-out account is skipped and stays in its queue untouched.
        if (sCancelledLogins.contains(login)) {
            return;
        }
        // The message counts as a draft when either its type or its reason is DRAFT. For example,
        // a normal send type with reason DRAFT still gives true.
        boolean draft = params.getSendMessageType() == SendMessageType.DRAFT || params.getSendMessageReason() == SendMessageReason.DRAFT;
        if (!ConnectionUtils.isNetworkAvailable(this)) {
            // With no network the message is only reported as WAITING and stays queued. Nothing is
            // sent.
            report(params, NotificationType.WAITING, new NotificationContext(draft));
            return;
        }
        report(params, NotificationType.SENDING, new NotificationContext(draft));
        MailboxProfile profile = CommonDataManager.from(this).getAccount(login);
        // When the account is no longer known, a profile built from the login alone is used.
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile != null ? profile : new MailboxProfile(login));
        CommandGroup command = mailboxContext.getTransport().createSendCommand(this, mailboxContext, params, null);
        // This blocks until the transport's send command group finishes.
        Object status = execute(command.execute(getExecutors()));
        // A logout while sending leaves no report and no delete.
        if (sCancelledLogins.contains(login)) {
            return;
        }
        if (status instanceof CommandStatus.OK) {
            // The queue entry is deleted before SENT is reported. If the delete throws, SENT is
            // never reported.
            execute(new DeleteSendMessageParamsCmd(this, params.getId()).execute(getExecutors()));
            report(params, NotificationType.SENT, new NotificationContext(draft));
        } else if (status instanceof CommandStatus.NO_AUTH) {
            report(params, NotificationType.ERROR,
                    new NotificationContext(draft, NotificationContext.Error.NO_AUTH, null));
        } else if (status instanceof CommandStatus.SIMPLE_ERROR) {
            // The server names the rejected address in its error text.
            report(params, NotificationType.ERROR, new NotificationContext(draft,
                    NotificationContext.Error.INVALID_EMAIL, String.valueOf(((CommandStatus<?>) status).getData())));
        } else {
            // Any other status, null included, becomes UNKNOWN, and the message stays in the queue
            // for a retry.
            report(params, NotificationType.ERROR,
                    new NotificationContext(draft, NotificationContext.Error.UNKNOWN, null));
        }
    }

    private static Object execute(java.util.concurrent.Future<?> future) throws ExecutionException, InterruptedException {
        // This blocks until the Future completes. A failure inside the command comes out as
        // ExecutionException.
        return future.get();
    }

    private CommandExecutors getExecutors() {
        // The app's arbiter serves as the executors for every command in this service.
        return ArbiterProvider.getArbiter(this);
    }

    private void report(SendMessagePersistParamsImpl params, NotificationType type, NotificationContext context) {
        // Each report covers one message, so the queue size is always 1.
        Locator.from(this).locate(SendMessageProgressHolder.class)
                .updateStatus(SendMessageProgressDetachableStatus.getBuilder()
                        .setNotificationContext(context)
                        .setCurrentOperationStatus(type)
                        .setMessagesQueueSize(1)
                        .setMessageAccount(params.getLogin())
                        // The queue id doubles as the notification id, so a retry finds the message.
                        .setNotificationId(params.getId().intValue())
                        .setSendParamsId(params.getId())
                        .setSendMessageType(params.getSendMessageType())
                        .build());
    }
}
