/*
 * Runs a use case for a MailboxScreenView and forwards its results through a listener that the
 * event data cache wraps. access builds a new use case from a data manager tied to the view
 * provider's context, and this event observes it. Results can then be replayed by
 * notifyOfCachedData when a view attaches again. Detaching releases the use case but keeps the
 * reference, so onAttached can observe it again. Subclasses supply the use case and the view
 * listener.
 */
package ru.pelraro.mailbox.content.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.eventcache.EventDataCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.usecase.UseCase;
import ru.pelraro.util.log.Log;

public abstract class BasePresenterUseCaseEvent<L, U extends UseCase<L>> extends BasePresenterEvent<MailboxScreenView.MailboxViewListener, NavDrawerDataSourceProvider, MailboxScreenView, L> {

    private static final long serialVersionUID = 6782936204837316901L;

    /**
     * The log, cache and use case are transient, so Java serialization skips them.
     */
    private transient final Log mLog = Log.getLog(this);

    private transient final EventDataCache<L> mCache;

    @Nullable
    private transient U mUseCase;

    protected BasePresenterUseCaseEvent(MailboxScreenView mailboxView, EventDataCache<L> cache) {
        super(mailboxView);
        mCache = cache;
    }

    @NonNull
    @Override
    protected L getCallHandler(@NonNull MailboxScreenView owner) {
        // Every call handler is a new listener for this owner, wrapped by the cache's listener.
        return mCache.createCachedListener(mLog, createListener(owner));
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // On a repeat access the previous use case is released and the cache is cleared, so stale
        // results are not replayed after the new run starts. On the first access there is nothing
        // to release.
        if (mUseCase != null) {
            mUseCase.release();
            mCache.clear(mLog);
        }
        mUseCase = createUseCase(accessCallBackHolder, getDataManagerOrThrow());
        mUseCase.observe(this);
    }

    @Override
    protected void onAttached(MailboxScreenView owner) {
        // Cached data is replayed to a listener for the new owner before the use case is observed
        // again.
        mCache.notifyOfCachedData(mLog, createListener(owner));
        if (mUseCase != null) {
            mUseCase.observe(this);
        }
    }

    @Override
    public void onDetach() {
        // The use case is released but not cleared, so a later attach can observe it again.
        if (mUseCase != null) {
            mUseCase.release();
        }
        super.onDetach();
    }

    @Override
    public void onAccessed() {
        // Marks the error state as OK before handing this event to the owner's provider.
        setErrorState(AccessStateVisitorAcceptor.ErrorState.OK);
        MailboxScreenView controller = getOwner();
        if (controller != null) {
            controller.getDataSourceProvider().onAccessEvent(this);
        }
    }

    @Override
    public boolean onCancelled() {
        MailboxScreenView controller = getOwner();
        // The result is true only when an owner is attached and it is in search mode.
        return controller != null && controller.isSearchMode();
    }

    protected abstract L createListener(@NonNull MailboxScreenView owner);

    protected abstract U createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager);

    @Nullable
    protected CommonDataManager getDataManager() {
        MailboxScreenView mailboxView = getOwner();
        if (mailboxView != null) {
            Context ctx = mailboxView.getDataSourceProvider().getContext();
            if (ctx != null) {
                return CommonDataManager.from(ctx);
            }
        }
        return null;
    }

    @NonNull
    protected CommonDataManager getDataManagerOrThrow() {
        CommonDataManager dataManager = getDataManager();
        if (dataManager == null) {
            // Turns a missing view or context into the exception built by
            // createAccessNullPointerException, tagged with this method's name.
            throw createAccessNullPointerException("getDataManagerOrThrow()");
        }
        return dataManager;
    }
}
