/*
 * Base for access events owned by a fragment that also supplies accessibility error delegates and
 * tracks detachable events. It adds fragment-specific debug text and finishes the hosting activity
 * on cancel. Once a handled call leaves the event logically complete, it unregisters the event
 * from its owner. It also offers application context and CommonDataManager lookups in nullable and
 * throwing forms, and events built without an explicit Recoverable get Recoverable.True.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.mailbox.DetachableEventHost;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FragmentAccessEventBase", logLevel = Level.D)
public abstract class FragmentAccessEventBase<T extends Fragment & AccessibilityErrorDelegateFactory & DetachableEventHost, C>
        extends BaseAccessEvent<T, C> {

    private static final Log LOG = Log.getLog(FragmentAccessEventBase.class);
    private static final long serialVersionUID = -5221566041644562116L;

    FragmentAccessEventBase(T owner, Recoverable recoverable) {
        super(owner, recoverable);
    }

    FragmentAccessEventBase(T owner) {
        super(owner, new Recoverable.True());
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    protected String getDebugInfo(T owner) {
        // Records the fragment's lifecycle flags and activity, which show whether the owner could
        // still act on a result.
        return new StringBuilder().append(owner.toString())
                .append(" isAdded=").append(owner.isAdded())
                .append(" isDetached=").append(owner.isDetached())
                .append(" isResumed=").append(owner.isResumed())
                .append(" activity=").append(owner.getActivity())
                .toString();
    }

    @Override
    public boolean onCancelled() {
        T owner = getOwner();
        // Only an added fragment has an activity to finish. The cancel is reported as handled
        // either way, since true is returned.
        if (owner != null && owner.isAdded()) {
            owner.getActivity().finish();
        }
        return true;
    }

    @Override
    public void onEventComplete() {
        T owner = getOwner();
        if (owner != null) {
            owner.removeDetachable(this);
        }
    }

    @Nullable
    @CheckForNull
    protected Context getAppContext() {
        T owner = getOwner();
        // Null when there is no owner or it has no context; otherwise the application context,
        // which outlives the fragment.
        return owner != null && owner.getContext() != null? owner.getContext().getApplicationContext() : null;
    }

    @NonNull
    protected Context getAppContextOrThrow() {
        Context context = getAppContext();
        if (context == null) {
            // Reports the missing context through the access exception labelled with this method's
            // name.
            throw createAccessNullPointerException("getAppContextOrThrow()");
        }
        return context;
    }

    @Nullable
    @CheckForNull
    protected CommonDataManager getDataManager() {
        Context context = getAppContext();
        return context != null ? CommonDataManager.from(context) : null;
    }

    @NonNull
    protected CommonDataManager getDataManagerOrThrow() {
        CommonDataManager dataManager = getDataManager();
        if (dataManager == null) {
            throw createAccessNullPointerException("getDataManagerOrThrow()");
        }
        return dataManager;
    }

    @Override
    public void handle(DataManager.Call<C> call) {
        super.handle(call);

        // Checked after super.handle, so completion reflects the call just processed. The owner
        // check skips removal when there is no owner to remove from.
        if (getOwner() != null && isLogicallyComplete()) {
            // Remove complete event
            LOG.d("remove access event " + this);
            onEventComplete();
        }
    }
}
