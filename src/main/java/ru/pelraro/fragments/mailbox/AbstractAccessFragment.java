/*
 * Base fragment that ties access events and other detachables to the lifecycle of its host mail
 * activity. On attach it finds the activity's SimpleAccessor and dialog result receiver through
 * ActivityLocator. Events are registered with a DetachableWatcher and then handed to the accessor
 * to run. The watcher is seeded in onCreate from the activity intent, saved in onSaveInstanceState
 * and detached in onDestroy. Each lifecycle callback appends to a list that toString prints, so
 * log lines naming the fragment carry its history. User-facing failures are shown as snackbars
 * chosen by network state.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.EventCreator;
import ru.pelraro.mailbox.content.Recoverable;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.utils.DetachableFactory;

@LogConfig(logTag = "AbstractAccessFragment", logLevel = Level.D)
public abstract class AbstractAccessFragment extends BaseFragment
        implements AccessEventListener, AccessStateVisitorAcceptor, AccessibilityErrorDelegateFactory {

    private final static Log LOG = Log.getLog(AbstractAccessFragment.class);

    /**
     * Holds the events and detachables registered through this class; its contents go into saved
     * state and are detached in onDestroy.
     */
    private final DetachableWatcher<AccessibilityErrorDelegateFactory> detachableWatcher = new DetachableWatcher<>();
    /**
     * Set from the host activity on attach and kept after onDetach, unlike resultDialog; an event
     * dispatched before the first attach would find it null.
     */
    private SimpleAccessor accessor;
    private ResultReceiverDialog.DialogResultReceiver resultDialog;

    /**
     * Grows with every lifecycle callback and is never trimmed; only toString reads it.
     */
    private List<String> lifecycleLog = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleLog.add("onCreate");
        // Runs after super.onCreate, so an activity may already be attached whose intent can seed
        // the watcher.
        initDetachables();
    }

    protected void attachDelegate(AccessibilityErrorDelegateFactory delegate, Bundle savedInstanceState) {
        // The bundle lets the watcher restore what onSaveInstanceState stored in it.
        detachableWatcher.attach(delegate, savedInstanceState);
    }

    protected void initDetachables() {
        // Without an activity there is no intent, so nothing is added.
        if (getActivity() != null) {
            detachableWatcher.add(getActivity().getIntent(), createConfig());
        }
    }

    @NonNull
    public TransitionExtractor createConfig() {
        return new TransitionExtractor.EmptyTransitionExtractor();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleLog.add("onAttach to " + activity);
        LOG.d("onAttach " + this);
        // Both lookups go through findMailActivity, so the host must resolve to a
        // BaseMailActivity.
        accessor = findAccessor(activity);
        resultDialog = findResultDialog(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Repeats either lookup that is still null once the activity has finished creating.
        if (accessor == null) {
            accessor = findAccessor(getActivity());
        }
        if (resultDialog == null) {
            resultDialog = findResultDialog(getActivity());
        }
    }

    protected ResultReceiverDialog.DialogResultReceiver findResultDialog(Activity activity) {
        return findMailActivity(activity);
    }

    protected SimpleAccessor findAccessor(Activity activity) {
        return findMailActivity(activity).getSimpleAccessor();
    }

    private BaseMailActivity findMailActivity(Activity activity) {
        return ActivityLocator.locate(activity, BaseMailActivity.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lifecycleLog.add("onDetach from " + getActivity());
        LOG.d("onDetach " + this);
        // Only the dialog receiver is dropped here; the accessor stays set.
        resultDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleLog.add("onDestroy");
        LOG.d("onDestroy " + this);
        // Detaches without emptying the watcher; detachAndClear does both.
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleLog.add("onSaveInstanceState");
        // The counterpart of attachDelegate, which hands this bundle back to the watcher.
        detachableWatcher.save(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleLog.add("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleLog.add("onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleLog.add("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleLog.add("onPause");
    }

    /**
     * With no activity attached, the event is dropped after a warning. Otherwise it is registered
     * first, marked recoverable or not as the event reports, and then run by the accessor, which
     * gets the event as both arguments.
     */
    public final void executeAccessEvent(final BaseAccessEvent event, SingleDetach singleDetach) {
        if (getActivity() == null) {
            LOG.w("Event '" + event + "' tries to be executed while fragment '" + this + "' is detached from activity");
            return;
        }
        LOG.d("access event = " + event);
        detachableWatcher.addOrThrow(event, singleDetach, event.isRecoverable());
        provide().access(event, event);
    }

    @SuppressWarnings("unchecked")
    public <T extends AccessibilityErrorDelegateFactory, C, E extends BaseAccessEvent<T, C>, F, P extends Serializable> E obtainEvent(final T factory, Class<F> namespace, P param, final EventCreator<T, P, E> creator) {
        return (E) detachableWatcher.obtainDetachable(factory, namespace, param, new DetachableFactory<P, Detachable<T>>() {
            @Override
            public Detachable<T> create(P obj) {
                BaseAccessEvent event = (BaseAccessEvent) creator.create(factory, obj);
                SimpleAccessor accessor = provide();
                accessor.access(event, event);
                return event;
            }
        });
    }

    @Override
    public void onAccessEvent(BaseAccessEvent event) {
        provide().access(event, event);
    }

    @Override
    public final void runAccessEvent(final BaseAccessEvent event) {
        // Registers with SingleDetach.False, then runs through the same path as
        // executeAccessEvent.
        executeAccessEvent(event, new SingleDetach.False());
    }

    /**
     * Runs an event the screen starts itself, as runAccessEvent does.
     */
    public void startAccessEvent(BaseAccessEvent event) {
        runAccessEvent(event);
    }

    public void addDetachable(Detachable detachable) {
        detachableWatcher.addOrThrow(detachable);
    }

    public void addDetachableWithDetach(Detachable detachable, SingleDetach singleDetach) {
        // Unlike addDetachable, it also passes a SingleDetach and always marks the detachable
        // recoverable.
        detachableWatcher.addOrThrow(detachable, singleDetach, new Recoverable.True());
    }

    @Override
    @Deprecated
    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    public void removeDetachableNow(Detachable detachable) {
        detachableWatcher.removeNow(detachable);
    }

    public void detachAndClear() {
        // Detaches first, then empties the watcher.
        detachableWatcher.detach();
        detachableWatcher.clear();
    }

    private SimpleAccessor provide() {
        // Null before the first onAttach.
        return accessor;
    }

    protected ResultReceiverDialog.DialogResultReceiver getResultDialog() {
        return resultDialog;
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        detachableWatcher.acceptVisitor(visitor);
    }

    @Override
    public String toString() {
        return super.toString() + " Lifecycle_log: {" + TextUtils.join(", ", lifecycleLog) + "}";
    }

    @Override
    public AccessibilityErrorDelegate createDelegate() {
        // The host activity must implement AccessibilityErrorDelegate or the cast throws; when
        // detached, this returns null.
        return (AccessibilityErrorDelegate) getActivity();
    }

    public void showErrorMessage(@Nullable SnackbarListener snackbarListener) {
        // With a network present the generic failure snackbar is shown, otherwise the
        // no-connection one; the listener may be null.
        if (ConnectionUtils.isNetworkAvailable(getActivity()) ) {
            showUnsuccessSnackbar(snackbarListener);
        } else {
            showNoInternetSnackbar(snackbarListener);
        }
    }

    private void showUnsuccessSnackbar(@Nullable SnackbarListener snackbarListener) {
        // Error style, unlike the warning style of showNoInternetSnackbar.
        SnackbarFactory.from(getActivity()).builder()
                .message(getString(R.string.operation_unsuccess))
                .listener(snackbarListener)
                .error().show();
    }

    public void showNoInternetSnackbar(@Nullable SnackbarListener snackbarListener) {
        SnackbarFactory.from(getActivity()).builder()
                .listener(snackbarListener)
                .message(getString(R.string.mapp_restore_inet))
                .warning().show();
    }


}
