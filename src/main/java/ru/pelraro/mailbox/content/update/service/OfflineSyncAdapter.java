/*
 * Runs a sync for one Android account. It finds the account's mailbox profile, builds a command
 * request from the sync extras and executes it through the arbiter, blocking until it finishes.
 * The request either syncs a folder in the chosen mode or carries only the transport's commands
 * that send stored changes. An error status or a failed execution is counted as an I/O exception
 * in the sync result. A missing profile ends the sync with nothing recorded.
 */
package ru.pelraro.mailbox.content.update.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The sync adapter of the "com.my.mailbox.offline" authority: sends the account's stored changes
 * (marks, moves, removals) to the server. With a sync type ("sync_type_threads",
 * "sync_type_messages", "sync_type_common_mail") the folder of "sync_folder_extra" is synced that
 * way, which sends the changes first; without one only the changes are sent.
 */
@LogConfig(logLevel = Level.D, logTag = "OfflineSyncAdapter")
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log LOG = Log.getLog(OfflineSyncAdapter.class);

    public OfflineSyncAdapter(Context context) {
        // autoInitialize is true and parallel syncs are not allowed, so the framework runs one
        // sync at a time for this adapter.
        super(context, true, false);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        MailboxProfile profile = CommonDataManager.from(getContext()).getAccount(account.name);
        // An account with no matching profile is skipped without touching syncResult, so the
        // framework sees a sync with no errors.
        if (profile == null) {
            LOG.w("No account " + account.name);
            return;
        }
        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        try {
            // get blocks this sync thread until the request completes. Only the class of the
            // returned status is checked.
            Object status = createRequest(mailboxContext, extras).execute(ArbiterProvider.getArbiter(getContext())).get();
            LOG.d("Offline sync of " + extras.getString("sync_type_extra") + " ended with " + status);
            if (status instanceof CommandStatus.ERROR) {
                // A counted I/O exception marks the sync as a soft error, which lets the sync
                // manager retry it later.
                syncResult.stats.numIoExceptions++;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see the sync was cancelled. Nothing is
            // counted as an error.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.e("Offline sync failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }

    @SuppressWarnings("unchecked")
    private CommandRequestFactory createRequest(MailboxContext mailboxContext, Bundle extras) {
        Context context = getContext();
        // A missing folder extra becomes folder 0, and the same params are used by every sync
        // mode.
        LoadMailsParams<Long> params = new LoadMailsParams<>(mailboxContext, extras.getLong("sync_folder_extra", 0L), 0, 60);
        LoadMailsCommandFactory factory = LoadMailsCommandFactory.from(context).withInitiator(RequestInitiator.BACKGROUND);
        // A null or unknown type falls through to the changes-only request below.
        String type = extras.getString("sync_type_extra");
        if ("sync_type_threads".equals(type)) {
            return CommandRequestFactory.createRequest(context, mailboxContext, factory.threads(params));
        } else if ("sync_type_messages".equals(type)) {
            return CommandRequestFactory.createRequest(context, mailboxContext, factory.createSyncMessagesCmd(params));
        } else if ("sync_type_common_mail".equals(type)) {
            return CommandRequestFactory.createRequest(context, mailboxContext, factory.createSyncMailsCmd(params));
        }
        CommandRequestFactory request = CommandRequestFactory.createRequest(context, mailboxContext);
        // The transport supplies the commands that send the stored changes. An empty list yields a
        // request with no commands.
        for (Command<?, ?> command : mailboxContext.getTransport().createSyncChangesCommands(context, mailboxContext, true)) {
            request.addCommand(command);
        }
        return request;
    }
}
