/*
 * Requests suggested short replies for one message from the DataManager. The owner gets them
 * through SmartReplyCallback, which the type bound requires it to implement. access passes the
 * message id and this event as the listener, and the handler forwards any non-empty list.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

class LoadSmartReplyEvent<T extends MailboxBaseFragment & LoadSmartReplyEvent.SmartReplyCallback>
		extends FragmentAccessEvent<T, DataManager.SmartReplyListener> {
	private static final long serialVersionUID = 4174572970421544716L;

	private final String mMessageId;

	protected LoadSmartReplyEvent(T owner, String messageId) {
		super(owner);
		mMessageId = messageId;
	}

	@Override
	public void access(AccessCallBackHolder cb) throws AccessibilityException {
		getDataManagerOrThrow().loadSmartReply(mMessageId, this);
	}

	@NonNull
	@Override
	protected DataManager.SmartReplyListener getCallHandler(@NonNull final T owner) {
		return new DataManager.SmartReplyListener() {
			@Override
			public void onCompleted(List<String> suggestions) {
				// The list is dereferenced without a null check, so the listener must pass a list.
				// An empty result leaves the owner unchanged.
				if (!suggestions.isEmpty()) {
					owner.onSmartRepliesLoaded(suggestions);
				}
			}
		};
	}

	/**
	 * Implemented by the owning fragment to receive the reply texts.
	 */
	public interface SmartReplyCallback {
		void onSmartRepliesLoaded(List<String> replies);
	}
}
