/*
 * Abstract MailMessagesAdapter narrowed to MailItem values and ItemView views. It adds no
 * behaviour and only forwards both constructors, with or without an AccessCallBackHolder, to the
 * base class.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailItem;

public abstract class ThreadAdapter<V extends MailItem<?>, T extends ItemView>
        extends MailMessagesAdapter<V, T> {

    public ThreadAdapter(Context context, OnMailItemSelectedListener listener) {
        super(context, listener);
    }

    public ThreadAdapter(Context context, OnMailItemSelectedListener listener,
                         AccessCallBackHolder callBackHolder) {
        super(context, listener, callBackHolder);
    }

}
