/*
 * Abstract base for events that load a paged list of mail items into a MailItemsReceiverFragment.
 * Each subclass supplies the use case, a FieldDescriptor for the MailItemCache, and how a list of
 * type R is pushed to or cleared from the receiver. Once access succeeds the use case loads, and
 * loadMore and refresh pass through to it. Every listener callback reaches the receiver the owner
 * returns at that moment. Denied access to the current folder clears the list, and cancellation
 * releases the use case and restarts the app through ClearTaskActivity unless the activity turns
 * restarts off.
 */
package ru.pelraro.mailbox.content.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.eventcache.MailItemCache;
import ru.pelraro.mailbox.content.eventcache.descriptor.FieldDescriptor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailItemsEvent")
public abstract class MailItemsEvent<T extends MailListItem<?>, ID extends Serializable, R> extends FragmentUseCaseEvent<MailItemsReceiverFragment, LoadItemsUseCase.Listener<R>, LoadItemsUseCase<ID, R>> {
    private static final long serialVersionUID = 4302815229560230892L;

    /**
     * Container id and meta-thread flag, which subclasses read through getParams to build their
     * use case.
     */
    private final Params<ID> mParams;

    /**
     * Called from the listener's onUpdateList; the subclass decides how a value of type R reaches
     * the receiver.
     */
    protected abstract void updateList(MailItemsEventReceiver<R> receiver, R list);

    /**
     * Called only from onFolderAccessDenied, when the denied folder is the current one.
     */
    protected abstract void clearList(MailItemsEventReceiver<R> receiver);

    public MailItemsEvent(MailItemsReceiverFragment owner, Params<ID> params, FieldDescriptor<R> descriptor) {
        super(owner, new MailItemCache<>(descriptor));
        mParams = params;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // super.access runs first; if getUseCase then returns null, nothing is loaded and no error
        // is raised.
        super.access(accessCallBackHolder);
        LoadItemsUseCase loadItemsUseCase = getUseCase();
        if (loadItemsUseCase != null) {
            loadItemsUseCase.load();
        }
    }

    /**
     * Asks for the page that starts at offset; this does nothing while getUseCase returns null.
     */
    public void loadMore(int offset) {
        final LoadItemsUseCase loadItemsUseCase = getUseCase();
        if (loadItemsUseCase != null) {
            loadItemsUseCase.loadMore(offset);
        }
    }

    /**
     * Does nothing while getUseCase returns null, just like loadMore.
     */
    public void refresh() {
        final LoadItemsUseCase loadItemsUseCase = getUseCase();
        if (loadItemsUseCase != null) {
            loadItemsUseCase.refresh();
        }
    }

    protected Params<ID> getParams() {
        return mParams;
    }

    @NonNull
    @Override
    protected LoadItemsUseCase.Listener<R> createListener(@NonNull final MailItemsReceiverFragment owner) {
        // Each callback resolves the receiver from the owner this listener was built for. Only
        // onUpdateList goes through the subclass hook; all other updates go straight to the
        // receiver.
        return new LoadItemsUseCase.Listener<R>() {

            @Override
            public void onUpdateCounter(long newCount) {
                getReceiver(owner).onUpdateCounter(newCount);
            }

            @Override
            public void onUpdateList(R list) {
                updateList(getReceiver(owner), list);
            }

            @Override
            public void onUpdateListState(MailItemListState listState) {
                getReceiver(owner).onUpdateMailListState(listState);
            }

            @Override
            public void onUpdateKeepOnAppending(boolean keepOnAppending) {
                getReceiver(owner).onUpdateKeepOnAppending(keepOnAppending);
            }

            @Override
            public void onUpdateLastRefreshResult(RefreshResult refreshResult) {
                getReceiver(owner).onUpdateLastRefreshResult(refreshResult);
            }

            @Override
            public void onRefreshFailed() {
                getReceiver(owner).onRefreshFailed();
            }

            @Override
            public void onUpdateRefreshState(boolean isRefreshing) {
                getReceiver(owner).onUpdateRefreshState(isRefreshing);
            }
        };
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        super.onFolderAccessDenied(callBack, folder);
        MailItemsEventReceiver<R> receiver = getReceiver();
        CommonDataManager dataManager = getDataManager();
        // The list is cleared only when a receiver and a data manager exist and the denied folder
        // is the one currently selected; a denial for any other folder leaves the list alone.
        if (receiver != null && dataManager != null &&
                dataManager.getCurrentFolderId() == folder.getId()) {
            clearList(receiver);
        }
    }

    @Override
    public boolean onCancelled() {
        final MailItemsReceiverFragment owner = getOwner();
        // A fragment that is detached is left untouched, but false is still returned.
        if (owner != null && owner.isAdded()) {
            LoadItemsUseCase useCase = getUseCase();
            if (useCase != null) {
                useCase.release();
            }
            // The owner's activity must be a BaseMailActivity, or this cast throws
            // ClassCastException.
            final BaseMailActivity activity = (BaseMailActivity) owner.getActivity();
            if (activity != null && !activity.isRestartDisabled()) {
                final Intent intent = new Intent(activity, ClearTaskActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK, so
                // both are needed to empty the task before ClearTaskActivity starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
        return false;
    }

    @Nullable
    private MailItemsReceiverFragment<MailItemsEventReceiver<R>> getCastedOwner() {
        MailItemsReceiverFragment owner = getOwner();
        return owner != null ? castOwner(owner) : null;
    }

    /**
     * Erasure means nothing is checked here; a receiver of a different type would only fail where
     * it is used.
     */
    @SuppressWarnings("unchecked")
    private MailItemsReceiverFragment<MailItemsEventReceiver<R>> castOwner(@NonNull MailItemsReceiverFragment owner) {
        return owner;
    }

    @CheckForNull
    @Nullable
    protected MailItemsEventReceiver<R> getReceiver() {
        MailItemsReceiverFragment<MailItemsEventReceiver<R>> castedOwner = getCastedOwner();
        return castedOwner != null ? castedOwner.getReceiver() : null;
    }

    @NonNull
    protected MailItemsEventReceiver<R> getReceiver(@NonNull MailItemsReceiverFragment owner) {
        return castOwner(owner).getReceiver();
    }

    /**
     * Equality covers the container id and the meta-thread flag; SearchParams adds one more field.
     */
    public static class Params<ID> implements Serializable {
        private static final long serialVersionUID = 8859795584511865387L;

        private final ID containerId;
        private final boolean isMetaThreadAllowed;

        public Params(ID containerId, boolean isMetaThreadAllowed) {
            this.containerId = containerId;
            this.isMetaThreadAllowed = isMetaThreadAllowed;
        }

        public ID getContainerId() {
            return containerId;
        }

        public boolean isMetaThreadAllowed() {
            return isMetaThreadAllowed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            Params<?> params = (Params<?>) o;

            return isMetaThreadAllowed == params.isMetaThreadAllowed && Objects.equals(containerId, params.containerId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(containerId, isMetaThreadAllowed);
        }
    }
}
