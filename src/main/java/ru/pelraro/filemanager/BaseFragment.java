package ru.pelraro.filemanager;

import android.support.v4.app.Fragment;

/**
 * A fragment of a browser screen; its activity must be a BaseBrowser.
 */
public class BaseFragment extends Fragment {

    protected BaseBrowser getBrowser() {
        return (BaseBrowser) getActivity();
    }
}
