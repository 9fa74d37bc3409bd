package ru.pelraro.fragments.adapter.strategies.views;

import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;

/**
 * The views of a message row in lists that mix folders (search): adds the sender line.
 */
public class MailMessageItemView extends ItemView {

    public TextView sender;

    public MailMessageItemView(ViewGroup parent) {
        super(parent);
        sender = (TextView) parent.findViewById(R.id.sender);
    }
}
