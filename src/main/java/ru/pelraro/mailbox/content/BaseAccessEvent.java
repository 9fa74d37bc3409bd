/*
 * Records the outcome of an access check for an event and passes each kind of denial to an error
 * delegate that the attached owner (the factory) creates. Each denial callback first stores an
 * error state. If a delegate exists, it then forwards the call and, for most kinds, marks the
 * event as not logically complete. onAccessed resets both the state and the flag. The delegate is
 * built in the constructor and again in onAttach, and it is cleared in onDetach, so a denial that
 * arrives while detached only updates the state. acceptVisitor reports the last stored state, and
 * isRecoverable tells whether repeating the action is harmless.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Event with specified fragment handling access exceptions
 */
@SuppressWarnings("SerializableHasSerializationMethods")
@LogConfig(logTag = "BaseAccessEvent", logLevel = Level.D)
public abstract class BaseAccessEvent<T extends AccessibilityErrorDelegateFactory, C> extends DetachableCallback<T, C> implements
		AccessEvent<T>, AccessStateVisitorAcceptor {

	private static final long serialVersionUID = 4528590624445662713L;
	private static final transient Log LOG = Log.getLog(BaseAccessEvent.class);
	/**
	 * Starts true, so an event that never meets a denial counts as complete; it turns false only
	 * when a denial was actually handed to a delegate.
	 */
	private boolean mIsLogicallyComplete = true;
	private AccessStateVisitorAcceptor.ErrorState mErrorState = AccessStateVisitorAcceptor.ErrorState.OK;

	private final Recoverable mRecoverable;
	/**
	 * Transient, so after deserialization it stays null until onAttach runs; every forwarding
	 * method checks for null before using it.
	 */
	private transient AccessibilityErrorDelegate mErrorDelegate;

	public BaseAccessEvent(T factory, Recoverable recoverable) {
		super(factory);
		mRecoverable = recoverable;
		// Builds the delegate at construction, so denials can be forwarded before any onAttach
		// call.
		mErrorDelegate = factory.createDelegate();
	}

	public BaseAccessEvent(T factory) {
		// Without an explicit Recoverable, the event is reported as safe to repeat.
		this(factory, new Recoverable.True());
	}

	@Override
	public void onAccessDenied() {
		LOG.d("onAccessedDenied this " + this);
	}

	@Override
	public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
		// The state is stored before the delegate check, so a visitor sees the denial even when no
		// delegate exists to handle it.
		setErrorState(AccessStateVisitorAcceptor.ErrorState.AUTH_ACCESS_DENIED);
		LOG.d("onAuthAccessDenied callback = " + callBack + " errorDelegate = " + mErrorDelegate);
		if (mErrorDelegate != null) {
			mErrorDelegate.onAuthAccessDenied(callBack, profile);
			LOG.d("Event " + this + " hasn't been logically completed yet");
			// The event is marked incomplete only when a delegate took over the recovery;
			// otherwise the flag keeps its earlier value.
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onAccessed() {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.OK);
		mIsLogicallyComplete = true;
	}

	protected final boolean isLogicallyComplete() {
		return mIsLogicallyComplete;
	}

	@Override
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.FOLDER_ACCESS_DENIED);
		// A null folder still records FOLDER_ACCESS_DENIED but is not forwarded, and the
		// completion flag is left unchanged.
		if (mErrorDelegate != null && folder != null) {
			mErrorDelegate.onFolderAccessDenied(callBack, folder);
			LOG.d("Event hasn't been logically completed yet");
			mIsLogicallyComplete = false;
		}
	}

	public void setLogicallyComplete(boolean mIsLogicallyComplete) {
		this.mIsLogicallyComplete = mIsLogicallyComplete;
	}

	@Override
	public void onPinAccessDenied(AccessCallBack callBack) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.PIN_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onPinAccessDenied(callBack);
			LOG.d("Event hasn't been logically completed yet");
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onActivityNotResumed(AccessCallBack callBack) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.ACTIVITY_NOT_RESUMED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onActivityNotResumed(callBack);
			LOG.d("Event hasn't been logically completed yet");
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.PERMISSION_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onPermissionDenied(callBack, permissions);
			LOG.d("Event hasn't been logically completed yet");
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.DM_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onDataManagerNotReady(callBack, dataManager);
			LOG.d("Event hasn't been logically completed yet");
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onAccessibilityException(AccessCallBack callBack) {
		// Unlike the other denials, this one never touches the completion flag.
		setErrorState(AccessStateVisitorAcceptor.ErrorState.UNRECOVERABLE_ACCESS_ERROR);
		if (mErrorDelegate != null) {
			mErrorDelegate.onAccessibilityException(callBack);
		}
	}

	@Override
	public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
		setErrorState(AccessStateVisitorAcceptor.ErrorState.UNRECOVERABLE_ACCESS_ERROR);
		// Completion is forced to true whether or not a delegate exists, because this error is
		// recorded as unrecoverable.
		mIsLogicallyComplete = true;
		if (mErrorDelegate != null) {
			mErrorDelegate.onCannotResolveFolder(callBack, folderId);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runs after super.onDetach, so no denial that arrives while detached reaches the previous
		// owner's delegate.
		mErrorDelegate = null;
	}

	@Override
	public void onAttach(T receiver) {
		super.onAttach(receiver);
		// The null check comes after super.onAttach, so the superclass has already received the
		// null receiver by the time the exception is thrown.
		if (receiver == null) {
			throw new NullPointerException("fragment==null");
		} else {
			AccessibilityErrorDelegate delegate = receiver.createDelegate();
			if (delegate == null) {
				throw new NullPointerException("activity==null");
			}
			mErrorDelegate = delegate;
		}
	}

	public void setErrorState(AccessStateVisitorAcceptor.ErrorState errorState) {
		mErrorState = errorState;
	}

	@Override
	public void acceptVisitor(AccessStateVisitorAcceptor.Visitor visitor) {
		// Passes the current state, which stays OK unless a denial has set it since the last
		// onAccessed.
		visitor.onAccessEventVisited(this, mErrorState);
	}

	/**
	 * Can we repeat this action?
	 *
	 * @return {@link ru.pelraro.mailbox.content.Recoverable.True}
	 * if invoking function again will not cause any adverse behavior
	 */
	public Recoverable isRecoverable() {
		return mRecoverable;
	}

	@Override
	public String toString() {
		return "BaseAccessEvent{"
				+ "super.toString()=" + super.toString()
				+ "mFragment=" + getOwner()
				+ "mIsRecoverable=" + mRecoverable
				+ '}';
	}

	public abstract void onEventComplete();


}
