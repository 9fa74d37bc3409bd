/*
 * Placeholder fragment that inflates a fixed layout without a parent and tags its root view with
 * the Long value -2 under the item id tag.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

public class PendingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pending_fragment, null);
        view.setTag(R.id.tag_item_id, -2L);
        return view;
    }

}
