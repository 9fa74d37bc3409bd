/*
 * Base for dialog fragments that run access events through the host activity's SimpleAccessor
 * while a DetachableWatcher tracks those events across the fragment's lifetime. The accessor is
 * fetched in onAttach from the BaseMailActivity located for the attached activity. The watcher is
 * restored in onCreate, written out in onSaveInstanceState and detached in onDestroy. Events enter
 * either through runAccessEvent, which registers them with the watcher first, or through
 * obtainAccessEvent, which lets the watcher build them; both end in accessor.access(event, event).
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.AccessEventListener;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.EventCreator;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.utils.DetachableFactory;

@LogConfig(logLevel = Level.D,
		logTag = "AbstractAccessDialogFragment")
public abstract class AbstractAccessDialogFragment extends ResultReceiverDialog implements AccessEventListener,
		AccessStateVisitorAcceptor, AccessibilityErrorDelegateFactory {

	private static final Log LOG = Log.getLog(MailboxBaseFragment.class);

	/**
	 * Holds the events this fragment has started, and follows the fragment's own create, save and
	 * destroy calls below.
	 */
	private final DetachableWatcher<AccessibilityErrorDelegateFactory> watcher = new DetachableWatcher<>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		watcher.attach(this, savedInstanceState);
	}

	/**
	 * Set on every onAttach, which the fragment lifecycle runs before onCreate, so it is present
	 * before any event can run.
	 */
	private SimpleAccessor accessor;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LOG.d("onAttach " + this);
		accessor = ActivityLocator.locate(activity, BaseMailActivity.class).getSimpleAccessor();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LOG.d("onDetach " + this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.d("onDestroy " + this);
		watcher.detach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		watcher.save(outState);
	}

	@Override
	public final void runAccessEvent(BaseAccessEvent event) {
		if (getActivity() != null) {
			LOG.d("access event = " + event);
			// The event is registered with the watcher before it runs, together with the event's
			// recoverable flag.
			watcher.addOrThrow(event, event.isRecoverable());
			SimpleAccessor accessor = isCancelAfterConfigChange();
			accessor.access(event, event);
		} else {
			LOG.w("Event '" + event + "' tries to be executed while fragment '" + this + "' is detached from activity");
		}
	}

	public <T extends AccessibilityErrorDelegateFactory, C, E extends BaseAccessEvent<T, C>, F, P extends Serializable>
			E obtainAccessEvent(final T factory, Class<F> eventId, P eventData, final EventCreator<T, P, E> eventCreator) {
		// The anonymous factory goes to the watcher; when the watcher calls create, eventCreator
		// builds the event and the accessor runs it before it is returned.
		return (E) watcher.obtainDetachable(factory,
				eventId,
				eventData,
				new DetachableFactory<P, Detachable<T>>() {
					@Override
					public Detachable<T> create(P eventData) {
						BaseAccessEvent event = eventCreator.create(factory, eventData);
						SimpleAccessor accessor = isCancelAfterConfigChange();
						accessor.access(event, event);
						return event;
					}
				});
	}

	@Override
	public void onAccessEvent(BaseAccessEvent event) {
		// Unlike runAccessEvent, this does no activity check and no watcher registration; it uses
		// the accessor from the last onAttach directly.
		isCancelAfterConfigChange().access(event, event);
	}

	@Override
	@Deprecated
	public void removeDetachable(Detachable detachable) {
		watcher.remove(detachable);
	}

	private SimpleAccessor isCancelAfterConfigChange() {
		return accessor;
	}

	@Override
	public void acceptVisitor(AccessStateVisitorAcceptor.Visitor visitor) {
		watcher.acceptVisitor(visitor);
	}

	@Override
	public AccessibilityErrorDelegate createDelegate() {
		// The host activity must implement AccessibilityErrorDelegate or this cast throws
		// ClassCastException; while detached, getActivity() is null and null is returned.
		return (AccessibilityErrorDelegate) getActivity();
	}
}
