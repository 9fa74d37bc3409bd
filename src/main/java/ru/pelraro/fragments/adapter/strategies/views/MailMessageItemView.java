package ru.pelraro.fragments.adapter.strategies.views;

import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;

/**
 * The views of a message row in lists that mix folders (search): adds the sender line.
 */
public class MailMessageItemView extends ItemView {

    public TextView sender;

    public MailMessageItemView(ViewGroup parent) {
        super(parent);
        // The rows' layouts show the sender in their address line.
        sender = address;
    }
}
