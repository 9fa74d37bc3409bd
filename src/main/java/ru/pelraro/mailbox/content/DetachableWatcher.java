/*
 * Keeps detachable callbacks bound to a target that comes and goes: attach hands the target to
 * every registered entry, detach calls onDetach on them, and save and attach carry recoverable
 * entries across a Bundle. Entries live in copy-on-write lists, so the loops in attach, detach and
 * acceptVisitor walk a snapshot and tolerate removals made while they run. Reusable detachables
 * are cached separately, keyed by a class and a parameter object, and obtainDetachable hands them
 * back instead of rebuilding them. A removed callback either moves to a completed list that still
 * receives onDetach, or, through removeNow, is detached at once and dropped from the cache.
 */
package ru.pelraro.mailbox.content;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.fragments.mailbox.TransitionExtractor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.DetachableFactory;

@LogConfig(logLevel = Level.D, logTag = "DetachableWatcher")
public class DetachableWatcher<T> implements AccessStateVisitorAcceptor {
    private static final Log LOG = Log.getLog(DetachableWatcher.class);

    /**
     * This is the cache key for reusable detachables: two keys match when both the class and the
     * params are equal, and null params are allowed through Objects.equals. It is Serializable
     * because the cache map is saved inside DetachableHolder.
     */
    private static class ReusableEventKey implements Serializable{
        private static final long serialVersionUID = 6372943305358253319L;

        private final Class mClass;
        private final Serializable mParams;

        private ReusableEventKey(Class aClass, Serializable parameters) {
            mClass = aClass;
            mParams = parameters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReusableEventKey)) {
                return false;
            }
            ReusableEventKey that = (ReusableEventKey) o;
            return Objects.equals(mClass, that.mClass) &&
                    Objects.equals(mParams, that.mParams);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mClass, mParams);
        }
    }

    /**
     * A single Serializable value, stored under EXTRA_CALLBACKS, that bundles the recoverable
     * entries with a copy of the reusable cache.
     */
    static class DetachableHolder<T> implements Serializable {
        public final Collection<DetachableEntry<T>> mDetachables;
        public final HashMap<ReusableEventKey, Detachable<T>> mReusableEventKey;

        DetachableHolder(Collection<DetachableEntry<T>> detachables, HashMap<ReusableEventKey, Detachable<T>> reusableEventKey) {
            mDetachables = detachables;
            mReusableEventKey = reusableEventKey;
        }

        private static final long serialVersionUID = -7072210233513719718L;
    }

    /**
     * save writes under these Bundle keys and handleBundle reads them back, so both sides must use
     * the same strings.
     */
    private final String EXTRA_CALLBACKS = "access_callback";
    private final String SERIALIZATION_DETECTOR = "serialization_detector";

    private final List<DetachableEntry<T>> mCallbacks = new CopyOnWriteArrayList<DetachableEntry<T>>();

    /**
     * Holds entries passed to remove: they are no longer attached or visited, but they still get
     * onDetach on every detach until clear runs.
     */
    private final List<DetachableEntry<T>> mCompletedCallbacks = new CopyOnWriteArrayList<DetachableEntry<T>>();

    /**
     * Reusable detachables live only here and not in mCallbacks, so attach does not reach them;
     * obtainDetachable reattaches them on lookup instead.
     */
    private final Map<ReusableEventKey, Detachable<T>> mReusableEvents = new HashMap<ReusableEventKey, Detachable<T>>();

    private List<DetachableEntry<T>> getCallbacks() {
        return mCallbacks;
    }

    public <E extends Detachable<T>, F, P extends Serializable> E obtainDetachable(T target, Class<F> key, P params, DetachableFactory<P, ? extends Detachable<? extends T>> factory) {
        ReusableEventKey eventKey = new ReusableEventKey(key, params);
        Detachable<T> detachable = mReusableEvents.get(eventKey);
        // On a cache miss, a detachable is built from params and cached without calling onAttach.
        // On a hit, the cached instance gets onAttach(target). Example: two calls with the same
        // class and equal params return the same object, and only the second call attaches it.
        if (detachable == null) {
            detachable = (Detachable<T>) factory.create(params);
            mReusableEvents.put(eventKey, detachable);
        } else {
            detachable.onAttach(target);
        }
        return (E) detachable;
    }

    public void attach(T target, Bundle delegates) {
        // The bundle is restored first so that the loop below also attaches the entries just read
        // from it.
        if (delegates != null) {
            handleBundle(delegates);
        }

        for (DetachableEntry<T> entry : mCallbacks) {
            entry.getDetachable().onAttach(target);
            LOG.d("restore and add callback + '" + entry + "' to list");
        }
    }

    private void handleBundle(Bundle delegates) {
        LOG.d("serialize detachable callbacks");

        DetachableHolder<T> detachables = (DetachableHolder<T>) delegates.getSerializable(EXTRA_CALLBACKS);
        if (detachables != null) {

            // add skips entries whose detachable is already registered, so restoring into a
            // watcher that already holds them adds no duplicates.
            for (DetachableEntry<T> callback : detachables.mDetachables) {
                LOG.d("restore and add callback + '" + callback + "' to list");
                // Restored callbacks are re-added with the flags they were saved with.
                add(callback.getDetachable(), callback.getSingleDetach(), callback.getRestorable());
            }

            // Переиспользуемые события восстанавливаем, только если бандл не был сериализован
            SerializationDetector serializer = (SerializationDetector) delegates.getSerializable(SERIALIZATION_DETECTOR);
            // With no detector in the bundle the cache is left as it is, and putAll overwrites any
            // cached detachable under the same key.
            if (serializer != null && !serializer.wasSerialized()) {
                mReusableEvents.putAll(detachables.mReusableEventKey);
            }
        }
    }

    public void save(Bundle outState) {
        // serialize and save callbacks here
        LOG.d("serialize detachable callbacks");
        // Only recoverable entries are written, and the cache goes in as a new HashMap, so later
        // changes to mReusableEvents do not alter the saved holder.
        outState.putSerializable(EXTRA_CALLBACKS, new DetachableHolder<T>(getRestorableCallbacks(), new HashMap<>(mReusableEvents)));
        outState.putSerializable(SERIALIZATION_DETECTOR, new SerializationDetector());
    }

    private List<DetachableEntry<T>> getRestorableCallbacks() {
        List<DetachableEntry<T>> restorable = new ArrayList<DetachableEntry<T>>();
        for (DetachableEntry<T> detachableEntry : mCallbacks) {
            if (detachableEntry.getRestorable().isRecoverable()) {
                LOG.d("Callback " + detachableEntry.getDetachable() + " is going to be serialized");
                restorable.add(detachableEntry);
            }
        }
        return restorable;
    }

    public void detach() {
        for (DetachableEntry<T> detachable : mCallbacks) {
            LOG.d("detach callback = " + detachable.getDetachable());
            detachable.getDetachable().onDetach();
            // A single-detach entry is dropped right after its onDetach, so a later attach will
            // not reattach it; removing during this loop works because the iterator walks a
            // snapshot.
            if (detachable.getSingleDetach().isSingleDetach()) {
                LOG.d("remove callback = " + detachable.getDetachable());
                mCallbacks.remove(detachable);
            }
        }
        for (DetachableEntry<T> detachable : mCompletedCallbacks) {
            detachable.getDetachable().onDetach();
        }

        // Reusable detachables are detached as well, but they stay cached for obtainDetachable to
        // reattach.
        for (Detachable<T> detachable : mReusableEvents.values()) {
            detachable.onDetach();
        }
    }

    private static <T> void validateDetachable(Detachable<T> detachable) {
        // Rejects a detachable that reports itself empty before it reaches the list; the add
        // methods without OrThrow skip this check.
        if (detachable.isEmpty()) {
            throw new IllegalArgumentException("Dangerous! " +
                    "Detachable = " + detachable +
                    " class = " + detachable.getClass() +
                    " without reference!");
        }
    }

    public final void add(Intent intent, TransitionExtractor<T> extractor) {
        // Every extracted detachable must be a TransitionAccessEvent, and any extracted ahead of a
        // failing one are already added when the exception is thrown. Each gets the default flags:
        // not single-detach, and recoverable.
        for (Detachable<T> detachable : extractor.extract(intent)) {
            if (detachable instanceof TransitionAccessEvent) {
                add(detachable);
            } else {
                throw new IllegalArgumentException("detachable = " + detachable +
                        " must be extended from TransitionAccessEvent. Current class = " + detachable.getClass());
            }
        }
    }

    public Detachable<T> addOrThrow(Detachable<T> detachable) {
        validateDetachable(detachable);
        return add(detachable, new SingleDetach.False(), new Recoverable.True());
    }

    public Detachable<T> addOrThrow(Detachable<T> detachable, Recoverable isRestorable) {
        validateDetachable(detachable);
        return add(detachable, isRestorable);
    }

    public Detachable<T> addOrThrow(Detachable<T> detachable, SingleDetach isSingleDetach, Recoverable isRestorable) {
        validateDetachable(detachable);
        return add(detachable, isSingleDetach, isRestorable);
    }

    private Detachable<T> add(Detachable<T> detachable) {
        return add(detachable, new SingleDetach.False(), new Recoverable.True());
    }

    private Detachable<T> add(Detachable<T> detachable, Recoverable isRestorable) {
        return add(detachable, new SingleDetach.False(), isRestorable);
    }

    private Detachable<T> add(Detachable<T> detachable, SingleDetach isSingleDetach, Recoverable isRestorable) {
        DetachableEntry<T> entry = new DetachableEntry<T>(detachable, isSingleDetach, isRestorable);
        // Entries compare only their detachables, so a second add of the same detachable with
        // other flags is ignored and the first flags stay.
        if (!mCallbacks.contains(entry)) {
            LOG.d("add detachable" + entry.getDetachable());
            mCallbacks.add(entry);
        }
        return detachable;
    }

    public boolean contains(DetachableEntry<T> detachable) {
        return mCallbacks.contains(detachable);
    }

    /**
     * Indexes into mCallbacks, so an out-of-range id throws IndexOutOfBoundsException.
     */
    protected DetachableEntry<T> get(int callbackId) {
        return getCallbacks().get(callbackId);
    }

    protected int indexOf(DetachableEntry<T> callback) {
        return getCallbacks().indexOf(callback);
    }

    @Deprecated
    public void remove(Detachable<T> detachable) {
        LOG.d("remove detachable = " + detachable);
        // The probe entry uses default flags, which does not matter because entries match by
        // detachable alone.
        mCompletedCallbacks.add(new DetachableEntry<T>(detachable));
        mCallbacks.remove(new DetachableEntry<T>(detachable));
    }

    public void removeNow(Detachable<T> detachable) {
        LOG.d("remove detachable now = " + detachable);
        // onDetach runs first, then the entry and every cache key mapped to this detachable are
        // removed; mCompletedCallbacks is not touched.
        detachable.onDetach();
        mCallbacks.remove(new DetachableEntry<T>(detachable));
        removeReusableEvent(detachable);
    }

    private void removeReusableEvent(Detachable<T> detachable) {
        // An explicit iterator lets entries be removed while walking the HashMap, and since
        // several keys can map to the same detachable, all of them are removed.
        for (Iterator<Map.Entry<ReusableEventKey, Detachable<T>>> iterator = mReusableEvents.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<ReusableEventKey, Detachable<T>> entry = iterator.next();
            if (entry.getValue().equals(detachable)) {
                iterator.remove();
            }
        }
    }


    public void clear() {
        LOG.d("clear detachables");
        // The reusable cache is not cleared here.
        mCallbacks.clear();
        mCompletedCallbacks.clear();
    }

    public int size() {
        return mCallbacks.size();
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        // Only active entries are visited; completed entries and cached reusable detachables are
        // not.
        for (DetachableEntry<T> detachableEntry : mCallbacks) {
            detachableEntry.acceptVisitor(visitor);
        }
    }

    /**
     * Pairs a detachable with its single-detach and recoverable flags. The entry is written into
     * the bundle, so its detachable must be serializable too.
     */
    static class DetachableEntry<T> implements Serializable, AccessStateVisitorAcceptor {
        private static final long serialVersionUID = -4169745635089849L;

        private final Detachable<T> mDetachable;
        private final SingleDetach mSingleDetach;
        private final Recoverable mRestorable;

        DetachableEntry(Detachable<T> detachable, SingleDetach singleDetach, Recoverable restorable) {
            mDetachable = detachable;
            mSingleDetach = singleDetach;
            mRestorable = restorable;

        }

        /**
         * The defaults are not single-detach and recoverable, the same as add without flags.
         */
        DetachableEntry(Detachable<T> detachable) {
            this(detachable, new SingleDetach.False(), new Recoverable.True());
        }

        public Detachable<T> getDetachable() {
            return mDetachable;
        }

        public SingleDetach getSingleDetach() {
            return mSingleDetach;
        }

        public Recoverable getRestorable() {
            return mRestorable;
        }

        @Override
        public void acceptVisitor(Visitor visitor) {
            // A detachable that does not implement AccessStateVisitorAcceptor is skipped without
            // notice.
            if (mDetachable instanceof AccessStateVisitorAcceptor) {
                ((AccessStateVisitorAcceptor) mDetachable).acceptVisitor(visitor);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof DetachableEntry) {
                return mDetachable.equals(((DetachableEntry<T>) obj).getDetachable());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mDetachable.hashCode();
        }
    }

}
