/*
 * Sets up push notifications for a set of mailbox profiles by running a chain of commands, each
 * queued from the result of the one before. Profiles without the NOTIFICATIONS feature are settled
 * at once: their push filters are committed and they are marked synced. The other profiles go
 * through loading filters, an optional push token replacement followed by an unsubscribe,
 * subscription, and finally sending the settings to the server. onExecuteCommand is the hub: it
 * runs each command through the superclass, then checks the command's type to queue the next step.
 * The profiles list and the filter accessor loaded in the first step are shared by later steps, so
 * those steps depend on LoadFiltersDbCommand having run first.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.UpdateAccountSyncStatus;
import ru.pelraro.mailbox.cmd.database.pushfilters.CommitPushFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.CommitPushFiltersForProfilesDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.RollbackPushFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.CollectionToIdsTransformer;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.UnsubscribePushSettings;

@LogConfig(logLevel = Level.D, logTag = "SendPushSettingsCmd")
public class SendPushSettingsCommand extends CommandRequestFactory {

    private final static Log log = Log.getLog(SendPushSettingsCommand.class);

    /**
     * Holds only the profiles that support notifications; after construction it is an empty list
     * when none do, never null.
     */
    private final List<MailboxProfile> profiles;
    /**
     * Set when LoadFiltersDbCommand completes; read when building subscription params and when
     * committing filters after the settings request.
     */
    private FilterAccessor filterAccessor;

    public SendPushSettingsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super(context, mailboxContext, SendPushSettingsRequestCommand.class);
        // Splits by feature: profiles [A, B, C] with only B supporting notifications give
        // notifySupportedProfiles [B] and notNotifySupportedProfiles [A, C].
        List<MailboxProfile> notifySupportedProfiles = ListUtils.select(profiles, new NotificationsFeaturePredicate());
        List<MailboxProfile> notNotifySupportedProfiles = ListUtils.subtract(profiles, notifySupportedProfiles);

        if (notNotifySupportedProfiles.size() > 0) {
            Collection ids = CollectionUtils.collect(notNotifySupportedProfiles, new CollectionToIdsTransformer());
            // Profiles that can't receive notifications have no settings to send, so their pending
            // filter changes are committed locally and their sync status is set to true right
            // away.
            addCommand(new CommitPushFiltersForProfilesDbCommand(getContext(), new CommitPushFiltersForProfilesDbCommand.Params(ids)));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, true)));
        }

        if (notifySupportedProfiles.size() > 0) {
            this.profiles = notifySupportedProfiles;
            Collection ids = CollectionUtils.collect(this.profiles, new CollectionToIdsTransformer());
            // These profiles are marked unsynced before the server round trip; onSettingsResult
            // sets their final status.
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, false)));
            addCommand(new LoadFiltersDbCommand(getContext()));
        } else {
            this.profiles = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        // The superclass runs the command and yields its result, which is returned unchanged. The
        // type checks below only decide what to queue next. Commands of any other type, such as
        // the database updates, queue nothing further here.
        Object result = super.onExecuteCommand(command, executors);

        if (command instanceof LoadFiltersDbCommand) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            onFilterAccessorLoaded(response);
        } else if (command instanceof SubscribePushCommand) {
            MultiAccountSettings response = (MultiAccountSettings) result;
            sendSettings(response);
        } else if (command instanceof ReplacePushTokenCommand) {
            UnsubscribePushSettings response = (UnsubscribePushSettings) result;
            unsubscribePush(response);
        } else if (command instanceof UnsubscribePushCommand) {
            requestSubscription();
        } else if (command instanceof SendPushSettingsRequestCommand) {
            log.d("SendPushSettingsCommand completed; Status: " + result);
            SendPushSettingsRequestCommand requestCommand = (SendPushSettingsRequestCommand) command;
            onSettingsResult(requestCommand);
        }

        return (T) result;
    }

    private void unsubscribePush(UnsubscribePushSettings response) {
        Context context = getContext();

        addCommand(new UnsubscribePushCommand(context, response));
    }

    private void requestSubscription() {
        Context context = getContext();
        String token = ((MailApplication) context.getApplicationContext()).getPushTransport().getToken();
        boolean pushFromAllFolders = BaseSettingsActivity.isPushFromAllFolders(context);

        SubscribePushCommand.SubscribePushParams params = new SubscribePushCommand.SubscribePushParams(getMailboxContext(), pushFromAllFolders, token, profiles, filterAccessor);
        addCommand(new SubscribePushCommand(getContext(), params));
    }

    private void sendSettings(MultiAccountSettings response) {
        addCommand(new SendPushSettingsRequestCommand(getContext(), response));
    }

    private void onFilterAccessorLoaded(AsyncDbHandler.CommonResponse response) {
        Context context = getContext();
        filterAccessor = (FilterAccessor) response.getObj();

        PushMessagesTransport transport = ((MailApplication) context.getApplicationContext()).getPushTransport();
        String expiredToken = transport.getExpiredToken();
        String token = transport.getToken();

        // A replacement is needed only when both tokens exist and differ, e.g. token "b" with
        // expired token "a". If either is empty, or the two are equal, the flow goes straight to
        // subscription.
        boolean isUpdateRequired = !TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiredToken) && !token.equals(expiredToken);
        if (isUpdateRequired) {
            boolean pushFromAllFolders = BaseSettingsActivity.isPushFromAllFolders(context);
            SubscribePushCommand.SubscribePushParams params = new SubscribePushCommand.SubscribePushParams(getMailboxContext(), pushFromAllFolders, token, profiles, filterAccessor);
            // The replacement's result feeds UnsubscribePushCommand, and that command's completion
            // leads to requestSubscription, so in this case subscription runs only after the
            // unsubscribe step.
            addCommand(new ReplacePushTokenCommand(context, params));
        } else {
            requestSubscription();
        }
    }

    private void onSettingsResult(SendPushSettingsRequestCommand command) {
        Collection ids = CollectionUtils.collect(profiles, new CollectionToIdsTransformer());
        // The status of the settings request decides how the local filters and the per-profile
        // sync status end up.
        CommandStatus status = (CommandStatus) command.getResult();

        // On success, filter actions up to the accessor's last action id are committed and every
        // profile is marked synced.
        if (CommandStatusHelper.statusOK(status)) {
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, true)));
            addCommand(new CommitPushFiltersDbCommand(getContext(), filterAccessor.getLastActionId()));
        } else if (status instanceof CommandStatus.NO_AUTH_MULTIPLE) {
            // Maps each entry of the NO_AUTH_MULTIPLE data to its account name through
            // AuthCommandStatus.getAccount.
            Collection accountNamesList = CollectionUtils.collect((List) ((CommandStatus.NO_AUTH_MULTIPLE) status).getData(), new AccountNameTransformer());

            if (accountNamesList != null) {
                // Those accounts are removed from ids and marked unsynced, while the remaining ids
                // are committed and marked synced. For example, ids [a, b, c] with b reported
                // gives b unsynced, and a and c committed and synced.
                ids = CollectionUtils.subtract(ids, accountNamesList);
                addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accountNamesList, false)));
            }

            CommitPushFiltersForProfilesDbCommand.Params params = new CommitPushFiltersForProfilesDbCommand.Params(filterAccessor.getLastActionId(), ids);
            addCommand(new CommitPushFiltersForProfilesDbCommand(getContext(), params));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, true)));
        } else if (SyncMailItemsCommand.isFinalFailure(command)) {
            // A final failure marks the profiles unsynced without rolling back filters. The last
            // branch below also rolls back the pending filter changes.
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, false)));
        } else {
            addCommand(new RollbackPushFiltersDbCommand<>(getContext()));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, false)));
        }
    }

    /**
     * Casts each input to AuthCommandStatus, so the list passed to collect must hold only that
     * type or a ClassCastException follows.
     */
    private static class AccountNameTransformer implements Transformer {

        @Override
        public Object transform(Object input) {
            return getAccountName((AuthCommandStatus) input);
        }

        public String getAccountName(AuthCommandStatus authStatus) {
            return authStatus.getAccount();
        }
    }

    /**
     * Decides support for each profile by building a BaseMailboxContext around it and asking
     * whether MailFeature.NOTIFICATIONS is supported.
     */
    private static class NotificationsFeaturePredicate implements Predicate {

        @Override
        public boolean evaluate(Object object) {
            return supportsNotifications((MailboxProfile)object);
        }

        public boolean supportsNotifications(MailboxProfile object) {
            return new BaseMailboxContext(object).isFeatureSupported(MailFeature.NOTIFICATIONS);
        }
    }
}
