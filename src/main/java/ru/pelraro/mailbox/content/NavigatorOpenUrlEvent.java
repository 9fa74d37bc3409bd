/*
 * Handles an event tied to a fragment. It asks the application's Navigator to resolve a URL and,
 * on the main thread, applies the result to the fragment's activity while the fragment is still
 * attached. Done, cancelled and error all end the event through onEventComplete. The call handler
 * does nothing.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailapp.navigation.launch.ActivityNavigationContext;
import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.Navigator;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.utils.Locator;

public class NavigatorOpenUrlEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T, EmptyCallHandler> {

	private static final long serialVersionUID = 2480243390492898931L;

	@NonNull
    private final String mUrl;

	public NavigatorOpenUrlEvent(@NonNull T fragment, @NonNull String url) {
		super(fragment);
        mUrl = url;
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // The Navigator is located from the application context. Observing on the main thread lets
        // onDone touch the fragment and its activity.
        Locator.from(getAppContextOrThrow())
				.locate(Navigator.class)
                .navigate(mUrl)
                .observe(ThreadSchedulers.mainThread(), new NavigatorObserver());
	}

    private class NavigatorObserver implements CommandFuture.CommandObserver<NavigationResult> {
        @Override
        public void onDone(NavigationResult navigationResult) {
			// The owner may be gone or detached by the time navigation finishes. In that case the
			// result is dropped.
			AbstractAccessFragment fragment = (AbstractAccessFragment) getOwner();
			if (fragment != null && fragment.isAdded()) {
				navigationResult.apply(new ActivityNavigationContext(fragment.getActivity()));
			}
            // Completion is signalled whether or not the result was applied; cancel and error
            // signal it as well.
            onEventComplete();
        }

        @Override
        public void onCancelled() {
            onEventComplete();
        }

        @Override
        public void onError(Exception e) {
            // The exception is neither logged nor rethrown; the event simply completes.
            onEventComplete();
        }
    }

    @Override
    @NonNull
    protected EmptyCallHandler getCallHandler(@NonNull T fragment) {
        // A fresh empty handler is returned on each call.
        return new EmptyCallHandler();
    }

}
