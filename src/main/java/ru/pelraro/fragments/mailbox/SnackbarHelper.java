package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.util.SnackbarFactory;

/**
 * Shows a snackbar for a fragment whose activity does not show snackbars itself: the bar goes into
 * the fragment's own view, or into the activity view with the given id. Without a container (or
 * once the fragment is detached) the text is shown as a toast.
 */
public class SnackbarHelper implements SnackbarListener {

    @Nullable
    private final Context mContext;
    @Nullable
    private final View mContainer;

    private SnackbarHelper(@Nullable Context context, @Nullable View container) {
        mContext = context;
        mContainer = container;
    }

    public static SnackbarHelper from(Fragment fragment) {
        return new SnackbarHelper(fragment.getActivity(), fragment.getView());
    }

    public static SnackbarHelper from(Fragment fragment, @IdRes int containerId) {
        FragmentActivity activity = fragment.getActivity();
        return new SnackbarHelper(activity, activity == null ? null : activity.findViewById(containerId));
    }

    public void show(SnackbarMessage message) {
        showSnackbar(message);
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        if (mContext == null) {
            return false;
        }
        if (mContainer instanceof ViewGroup) {
            new SnackbarUpdater((ViewGroup) mContainer, LayoutInflater.from(mContext), mContext).show(message);
        } else {
            SnackbarFactory.from(mContext).builder().message(message.getText()).forApplicationContext().show();
        }
        return true;
    }
}
