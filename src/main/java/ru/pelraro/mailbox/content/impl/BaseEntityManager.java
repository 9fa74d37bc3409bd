/*
 * Shared plumbing for entity managers that load mail list items. BaseLoader is a fluent builder
 * whose final load() runs pending access checks and then the subclass's loadInternal. AsyncLoader
 * adds a default page size and builds a local command plus a sync command for one LoadMailsParams,
 * submitting them through the data manager with a listener whose completion calls onSyncCompleted.
 * RefreshLoader loads from offset zero and also reacts to the local database result, while
 * GetMoreLoader loads from a given offset.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ConditionalClearCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.LocalFirstCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailListItem<?>, ID> implements EntityManager<T, ID> {
    private static final Log LOG = Log.getLog(BaseEntityManager.class);

    static final int ABSENT_CONTAINER = -1;
    /**
     * Default page size for async loaders, also used when limit() gets zero or a negative value.
     */
    public static final int LIMIT_FOR_ONE_PAGE = 60;

    private final CommonDataManager mDataManager;

    BaseEntityManager(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    public abstract static class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>>
            extends ActionBuilderImpl<T>
            implements EntityManager.BaseEntityLoader<R, T> {
        final ID mQueryParam;
        /**
         * Zero until set in BaseLoader; AsyncLoader overwrites it with LIMIT_FOR_ONE_PAGE in its
         * constructor.
         */
        int mLimit;
        CommonDataManager mManager;
        RequestInitiator mRequestInitiator;
        DataManager.Callback<DataManager.HeaderEventListener> mCallback;
        boolean mResetNewEmailsCounter;

        BaseLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager);
            mQueryParam = queryParam;
            mManager = manager;
        }

        @Override
        public T limit(int limit) {
            mLimit = limit;
            // The unchecked self-cast keeps the fluent chain typed as the concrete loader; it
            // holds as long as each subclass passes itself as T.
            return (T) this;
        }

        @Override
        public T requestInitiator(RequestInitiator initiator) {
            mRequestInitiator = initiator;
            return (T) this;
        }

        @Override
        public T resetNewEmailsCounter(boolean reset) {
            mResetNewEmailsCounter = reset;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        @Override
        public final R load() throws AccessibilityException {
            // load is final, so every loader runs its access checks before any command is built.
            // Subclasses add checks by overriding addLoadAccessChecking, and a failed check throws
            // before loadInternal runs.
            addLoadAccessChecking(getAccessChecker()).executeChecks();
            return loadInternal();
        }

        @Override
        public T withCompleteCallback(DataManager.Callback<DataManager.HeaderEventListener> callback) {
            mCallback = callback;
            return (T) this;
        }

        @Nullable
        protected DataManager.Callback<DataManager.HeaderEventListener> getCompleteCallback() {
            return mCallback;
        }

        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker accessChecker) {
            return accessChecker;
        }

        protected abstract R loadInternal() throws AccessibilityException;
    }

    abstract static class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>>
            implements EntityManager.EntityLoader<Void, RefreshLoader<ID, T>> {
        RefreshLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
        }

        @Override
        protected Void loadInternal() {
            // A refresh always requests from offset 0 with mLimit items, and passes whether the
            // request was started by the user and whether to reset the new-mail counter.
            final MailboxProfile profile = getMailboxContext().getProfile();
            // Create command for loading information
            final LoadMailsParams<ID> param = new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit, isUserKnown(), mResetNewEmailsCounter);
            SyncMailItemsCommand<?, ?, ?> syncCmd = createSyncCmd(param, mRequestInitiator);
            // The sync command is wrapped for this mailbox context, and that same wrapper, not the
            // raw sync command, is what the auth listener later hands to onSyncCompleted.
            CommandWrapper cmdWrapper = new CommandWrapper<>(getContext(), getMailboxContext(), syncCmd);
            // The local command and the wrapped sync are grouped into one command, so a single
            // submitRequest call drives both.
            final SimultaneousCommandGroup cmd = new LocalFirstCmd(createLocalCmd(param), cmdWrapper);
            LOG.d("getMore, cmd = " + cmd + " context = " + profile);
            mManager.submitRequest(cmd,
                    createAuthCompletedListener(profile, cmdWrapper, param), new SingleCompleteListener() {
                        @Override
                        public <T> void onSingleComplete(Command<?, T> command, T result) {
                            // Results of a cancelled command, or of a cancelled group, are dropped
                            // so a superseded refresh does not update state through this callback.
                            if (command.isCancelled() || cmd.isCancelled()) return;
                            // Only non-failed CommonResponse results of database commands reach
                            // onLocalCmdCompleted; all other results are ignored here.
                            if (command instanceof DatabaseCommand && result instanceof AsyncDbHandler.CommonResponse) {
                                AsyncDbHandler.CommonResponse cmdResult = (AsyncDbHandler.CommonResponse) result;
                                if (!cmdResult.isFailed()) {
                                    onLocalCmdCompleted(param, result);
                                }
                            }
                        }
                    });
            return null;
        }

        <V> void onLocalCmdCompleted(LoadMailsParams<ID> param, V result) {
        }

        private boolean isUserKnown() {
            // Standard and manual requests count as user-known; any other initiator, including
            // null, does not.
            return getRequestInitiator() == RequestInitiator.STANDARD || getRequestInitiator() == RequestInitiator.MANUAL;
        }
    }

    abstract static class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {
        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager manager, ID queryParam, int offset) {
            super(context, manager, queryParam);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            // Unlike refresh, the page starts at the stored offset; for example, offset 60 with
            // the default limit passes offset 60 and limit 60.
            LoadMailsParams<ID> param = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            SyncMailItemsCommand<?, ?, ?> syncCmd = createSyncCmd(param, mRequestInitiator);
            Command<?, ?> localCmd = createLocalCmd(param);
            // Here the raw sync command, not a wrapper, is given to the auth listener.
            ConditionalClearCommand cmd = new ConditionalClearCommand(
                    mManager.getApplicationContext(), getMailboxContext(), localCmd, syncCmd);
            mManager.submitRequest(cmd, createAuthCompletedListener(profile, syncCmd, param));
            return null;
        }
    }

    abstract static class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {

        public AsyncLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
            // A loader used without limit() still asks for LIMIT_FOR_ONE_PAGE items.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @Override
        public B limit(int limit) {
            // Non-positive limits fall back to the default: limit(0) and limit(-5) both store 60,
            // while limit(20) stores 20.
            return super.limit(limit <= 0 ? LIMIT_FOR_ONE_PAGE : limit);
        }

        abstract Command<?, ?> createLocalCmd(LoadMailsParams<ID> param);

        abstract SyncMailItemsCommand<?, ?, ?> createSyncCmd(
                LoadMailsParams<ID> param, RequestInitiator initiator);

        abstract void onSyncCompleted(LoadMailsParams<ID> param, Command<?, ?> cmd);

        /**
         * The composite callback carries the caller's header callback from withCompleteCallback
         * together with a listener that calls onSyncCompleted with the same params and command.
         * The result is wrapped with the access callback holder and profile for the data manager.
         */
        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(
                final MailboxProfile profile, final Command<?, ?> cmd, final LoadMailsParams<ID> param) {
            DataManager.OnCompleteListener completeListener = new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    onSyncCompleted(param, cmd);
                }
            };
            CompositeLoadEntitiesCallback listener = new CompositeLoadEntitiesCallback(mManager,
                    getCompleteCallback(), completeListener);
            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(
                    getAccessCallBackHolder(), profile, mManager, listener);
        }
    }

    static abstract class FromCacheLoader<ID, R, T extends FromCacheLoader<ID, R, ?>> extends BaseLoader<ID, CommandFuture<List<R>>, T>
            implements EntityManager.BaseEntityLoader<CommandFuture<List<R>>, T> {
        FromCacheLoader(Context context, CommonDataManager manager, ID queryParam) {
            super(context, manager, queryParam);
        }
    }
}
