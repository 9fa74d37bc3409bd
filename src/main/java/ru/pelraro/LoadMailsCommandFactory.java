/*
 * Creates the sync commands for folder lists, threads, thread messages and search, without
 * executing any of them. Every command gets the factory's context and initiator, which are the
 * only state the factory holds. As a StartupInitializer it also supplies the resource that sends
 * uncommitted push settings and, on success, calls back on the main thread.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailsCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncSearchCommand;
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsNotCommittedCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.Locator;

/**
 * Builds the commands that load and sync a folder's mail list. The located instance builds them
 * for the STANDARD initiator; withInitiator gives a factory for another one.
 */
public class LoadMailsCommandFactory implements StartupInitializer {

    private final Context mContext;
    /**
     * Fixed per instance and passed to every command this factory builds.
     */
    private final RequestInitiator mInitiator;

    /**
     * Stores the application context, so the factory held in the locator doesn't keep an activity
     * alive.
     */
    public LoadMailsCommandFactory(Context context) {
        this(context.getApplicationContext(), RequestInitiator.STANDARD);
    }

    private LoadMailsCommandFactory(Context context, RequestInitiator initiator) {
        mContext = context;
        mInitiator = initiator;
    }

    public static LoadMailsCommandFactory from(Context context) {
        return Locator.from(context).locate(LoadMailsCommandFactory.class);
    }

    /**
     * Returns a new factory and leaves this one unchanged, so callers can't alter the initiator
     * that the shared factory uses.
     */
    public LoadMailsCommandFactory withInitiator(RequestInitiator initiator) {
        return new LoadMailsCommandFactory(mContext, initiator);
    }

    /**
     * The plain reload of a folder's list, mails and threads alike.
     */
    public SyncMailsCommand createCommand(LoadMailsParams params) {
        // Delegates, so both methods always build identical commands.
        return createSyncMailsCmd(params);
    }

    public SyncMailsCommand createSyncMailsCmd(LoadMailsParams params) {
        return new SyncMailsCommand(mContext, params, mInitiator, false);
    }

    public SyncMessagesCommand createSyncMessagesCmd(LoadMailsParams<Long> params) {
        return new SyncMessagesCommand(mContext, params, mInitiator, null);
    }

    public SyncThreadsCommand threads(LoadMailsParams<Long> params) {
        return new SyncThreadsCommand(mContext, params, mInitiator);
    }

    public SyncThreadMessagesCommand messages(LoadMailsParams<String> params) {
        return new SyncThreadMessagesCommand(mContext, params, mInitiator);
    }

    public SyncSearchCommand createSearchCommand(LoadMailsParams<MailboxSearch> params) {
        return new SyncSearchCommand(mContext, params, mInitiator);
    }

    /**
     * Push filters changed in the database reach the server with the push settings not yet
     * committed there.
     */
    @Override
    public Resource getPushFilters() {
        // A new resource is built on every call, and it holds no state between updates.
        return new Resource() {
            @Override
            public void update(final Runnable onUpdated) {
                // Each update starts its own command on the arbiter's executors. Nothing here
                // waits for the command or cancels an earlier one.
                CommandFuture<?> future = new SendPushSettingsNotCommittedCommand(mContext,
                        CommonDataManager.from(mContext).getMailboxContext()).execute(ArbiterProvider.getArbiter(mContext));
                // With a null callback the command still runs; only the observation is skipped.
                if (onUpdated != null) {
                    // The callback runs on the main thread and only when the command completes. On
                    // cancellation or error it is not called.
                    future.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver() {
                        @Override
                        public void onDone(Object result) {
                            onUpdated.run();
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                }
            }
        };
    }
}
