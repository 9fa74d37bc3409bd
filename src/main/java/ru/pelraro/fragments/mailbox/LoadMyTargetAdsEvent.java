/*
 * Loads the app-wall ad sections for one slot and passes them to the owning fragment. access asks
 * the MyTargetAdsManager singleton to load the section for mSlot, with this event as the callback.
 * The callback from getCallHandler forwards the list to the owner's onHeadersLoaded.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

public class LoadMyTargetAdsEvent<T extends MailboxBaseFragment & ItemsListener> extends FragmentAccessEvent<T, AppWallController.SectionsCallback> {

	private static final long serialVersionUID = -7340115045165951584L;
	private final int mSlot;

	public LoadMyTargetAdsEvent(T owner, int slot) {
		super(owner);
		mSlot = slot;
	}

	@Override
	public void access(AccessCallBackHolder cb) throws AccessibilityException {
		// The holder cb is not used; the result arrives only through the callback from
		// getCallHandler.
		MyTargetAdsManager.getInstance(getAppContextOrThrow()).loadSection(mSlot, this);
	}

	@NonNull
	@Override
	protected AppWallController.SectionsCallback getCallHandler(@NonNull final T owner) {
		return new AppWallController.SectionsCallback() {
			@Override
			public void onSectionsLoaded(@Nullable List<AppwallSection> sections) {
				// A null result is dropped without telling the owner; an empty list is still
				// forwarded.
				if (sections != null) {
					owner.onHeadersLoaded(sections);
				}
			}
		};
	}
}
