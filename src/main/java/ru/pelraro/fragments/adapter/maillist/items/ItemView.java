package ru.pelraro.fragments.adapter.maillist.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The views of one mail row, looked up once when the row is created. A layout may leave out any of
 * them; the missing ones stay null.
 */
public class ItemView {

    public final View root;
    public MailItemTextView address;
    public MailItemTextView subject;
    public TextView snippet;
    public TextView date;
    public TextView counter;
    public TextView folder;
    public View unreadIndicator;
    public ImageView transactionCategory;
    public ImageView priority;
    public View flag;
    public View attach;
    public View replied;
    public View forwarded;
    public View selectionView;
    public Checkable checkbox;

    public ItemView(ViewGroup parent) {
        root = parent;
        address = (MailItemTextView) parent.findViewById(R.id.address);
        subject = (MailItemTextView) parent.findViewById(R.id.subject);
        snippet = (TextView) parent.findViewById(R.id.snippet);
        date = (TextView) parent.findViewById(R.id.date);
        counter = (TextView) parent.findViewById(R.id.counter);
        folder = (TextView) parent.findViewById(R.id.folder);
        unreadIndicator = parent.findViewById(R.id.unread_indicator);
        transactionCategory = (ImageView) parent.findViewById(R.id.transaction_category);
        priority = (ImageView) parent.findViewById(R.id.priority);
        flag = parent.findViewById(R.id.flag);
        attach = parent.findViewById(R.id.attach);
        replied = parent.findViewById(R.id.replied);
        forwarded = parent.findViewById(R.id.forwarded);
        // The checkbox (or, in avatar rows, the avatar) is also what the user taps to select.
        View checkboxView = parent.findViewById(R.id.checkbox);
        selectionView = checkboxView;
        checkbox = checkboxView instanceof Checkable ? (Checkable) checkboxView : null;
    }
}
