/*
 * Holds one mail list row: its looked-up views, the item assigned to it, and flags such as
 * selection and animation skipping that are kept between binds. It serves as both click and
 * long-click listener and forwards the tap or long tap, with itself as the argument, to the
 * callback given at construction. Either callback may be null.
 */
package ru.pelraro.fragments.adapter.maillist;

import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.adapter.strategies.AdapterItemHolder;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * A mail row: its views, the item it shows and its selection state. A tap on the row goes to the
 * click callback, a long tap to the long-click callback.
 */
public class MailItemHolder<T extends ItemView, V extends MailListItem<?>> extends AdapterItemHolder
        implements View.OnClickListener, View.OnLongClickListener {

    public final T views;
    /**
     * The view with id container inside the row, or the row itself when the layout has none.
     */
    public final View container;
    /**
     * Null until an item is assigned; getItem returns this field as it stands.
     */
    public V item;
    public boolean flagged;
    public boolean skipAnimation;
    public boolean selected;
    public boolean inSelectionMode;
    /**
     * The fields use the raw type because the constructor accepts callbacks typed for any
     * MailItemHolder subclass. The calls are therefore unchecked, and a callback written for
     * another holder class fails only when it runs.
     */
    private final HolderCallback clickCallback;
    private final HolderCallback longClickCallback;

    public MailItemHolder(ViewGroup parent, T views, HolderCallback<? extends MailItemHolder> clickCallback,
                              HolderCallback<? extends MailItemHolder> longClickCallback) {
        super(parent);
        this.views = views;
        View found = parent.findViewById(R.id.container);
        this.container = found != null ? found : parent;
        this.clickCallback = clickCallback;
        this.longClickCallback = longClickCallback;
    }

    public V getItem() {
        return item;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View v) {
        if (clickCallback != null) {
            clickCallback.onItemClick(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so a row with no long-click callback
        // still gets its normal tap when the finger lifts. Returning true below consumes it.
        if (longClickCallback == null) {
            return false;
        }
        longClickCallback.onItemClick(this);
        return true;
    }
}
