/*
 * Loads one filter by id and account through the data manager and hands it to the owning fragment,
 * whose type must also implement OnCompleteListener.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailboxBaseFragment;

public class GetFilterEvent <T extends MailboxBaseFragment & GetFilterEvent.OnCompleteListener> extends FragmentAccessEvent<T, DataManager.GetFilterListener> {

	private static final long serialVersionUID = 2705462689401343970L;

	public interface OnCompleteListener {
		void onQueryComplete(Filter filter);
	}

	private final String mId;
	private final String mAccount;

	public GetFilterEvent(T owner, String id, String account) {
		super(owner);
		mId = id;
		mAccount = account;
	}

	@Override
	public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
		getDataManagerOrThrow().getFilter(mId, mAccount, this);
	}

	@NonNull
	@Override
	protected DataManager.GetFilterListener getCallHandler(@NonNull final T owner) {
		return new DataManager.GetFilterListener() {
			@Override
			public void onSuccess(final Filter filter) {
				final Context appContext = getAppContext();
				// A missing filter is reported with a toast when a context is available. Without a
				// context, the null filter still reaches the owner's onQueryComplete.
				if (filter == null && appContext != null) {
					Toast.makeText(appContext, appContext.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
				} else {
					owner.onQueryComplete(filter);
				}
			}

			@Override
			public void onError() {
			}
		};
	}
}
