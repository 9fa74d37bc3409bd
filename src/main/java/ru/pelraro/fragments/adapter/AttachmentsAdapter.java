/*
 * Attachment list of the message view: each row gets its tap and long-tap handlers once, when its
 * holder is created, and both report the row's adapter position to the Listener. Money rows are
 * bound through the binder of the base adapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Attachment list of the message view: a tap opens the attachment, a long tap offers its actions,
 * a tap on a money transfer goes to the money listener.
 */
@LogConfig(logTag = "AttachmentsAdapter", logLevel = Level.W)
public class AttachmentsAdapter extends AttachAdapter {

    private final Listener mListener;

    public AttachmentsAdapter(Context context, List<AttachItem> items, String accountName,
                              Listener listener, AttachAdapter.ItemListener moneyListener) {
        super(context, items, accountName, moneyListener);
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<AttachItem> getItems() {
        // The base list is cast back to AttachItem elements, unchecked.
        return (List<AttachItem>) super.getItems();
    }

    @Override
    protected AttachBinder.BaseAttachHolder createAttachHolder(ViewGroup viewGroup) {
        // Listeners are set on the row view once per holder, not per bind, and read the position
        // at tap time, so a moved row reports its current place.
        final AttachBinder.AttachHolder holder = new AttachBinder.AttachHolder(viewGroup);
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A negative position (NO_POSITION) means the row is going away; the tap is
                // ignored.
                if (position >= 0) {
                    mListener.onAttachClick(position);
                }
            }
        });
        viewGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0) {
                    // Returning false leaves the long tap unconsumed.
                    return false;
                }
                mListener.onAttachLongClick(position);
                return true;
            }
        });
        return holder;
    }

    @Override
    void bindMoneyHolder(AttachBinder.MoneyAttachHolder holder, AttachMoneyViewModel model) {
        getBinder().bindMoneyAttach(holder, model);
    }

    public interface Listener {
        void onAttachClick(int position);

        void onAttachLongClick(int position);
    }
}
