/*
 * Fragment-owned counterpart of the presenter use case event. access replaces any previous use
 * case with a new one and has this event observe it. Attaching replays cached data to a listener
 * for the new fragment and observes the use case again, while detaching releases it. handle
 * delivers DataManager calls to a cache-wrapped listener for the current fragment and drops them
 * when no fragment is attached. After access, the fragment is notified as an AccessEventListener.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.AccessEventListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.eventcache.EventDataCache;
import ru.pelraro.mailbox.content.usecase.UseCase;
import ru.pelraro.util.log.Log;

public abstract class FragmentUseCaseEvent<F extends Fragment & AccessibilityErrorDelegateFactory & AccessEventListener, L, U extends UseCase<L>> extends FragmentAccessEvent<F, L> {

    private static final long serialVersionUID = -424094483113466822L;

    private transient final Log mLog = Log.getLog(this);

    private transient final EventDataCache<L> mCache;

    @Nullable
    private transient U mUseCase;

    public FragmentUseCaseEvent(F callerInfo, EventDataCache<L> cache) {
        super(callerInfo);
        mCache = cache;
    }

    @Nullable
    protected U getUseCase() {
        return mUseCase;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // A repeat access releases the old use case and clears the cache before the new use case
        // is created.
        if (mUseCase != null) {
            mUseCase.release();
            mCache.clear(mLog);
        }
        mUseCase = createUseCase(accessCallBackHolder, getDataManagerOrThrow());
        mUseCase.observe(this);
    }

    @NonNull
    @Override
    protected L getCallHandler(@NonNull F owner) {
        return mCache.createCachedListener(mLog, createListener(owner));
    }

    @Override
    public void onAttach(F owner) {
        super.onAttach(owner);
        // The replay comes after the base attach and before the existing use case is observed
        // again.
        mCache.notifyOfCachedData(mLog, createListener(owner));
        if (mUseCase != null) {
            mUseCase.observe(this);
        }
    }

    @Override
    public void onDetach() {
        if (mUseCase != null) {
            // The reference is kept after release, so the next onAttach can observe the use case
            // again.
            mUseCase.release();
        }
        super.onDetach();
    }

    @Override
    public void handle(DataManager.Call<L> call) {
        F callerInfo = getOwner();
        // A call that arrives while no fragment is attached is not delivered here.
        if (callerInfo != null) {
            // Each call goes to a new listener for the current fragment, wrapped by the cache.
            call.call(getCallHandler(callerInfo));
        }
    }

    @Override
    protected void onAccess(@NonNull F callerInfo) {
        ((AccessEventListener) callerInfo).onAccessEvent(this);
    }

    protected abstract U createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager);

    protected abstract L createListener(@NonNull F owner);
}
