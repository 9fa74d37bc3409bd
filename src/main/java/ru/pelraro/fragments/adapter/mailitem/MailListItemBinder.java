/*
 * Supplies the plain mail row: all binding comes from MailItemBinder, with no avatar or snippet,
 * and this class only picks the layout and builds MailItemHolder instances. The two HolderCallback
 * values are kept as given and handed unchanged to every holder it creates.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailItem;

public class MailListItemBinder<T extends ItemView, V extends MailItem<?>>
        extends MailItemBinder<T, V, MailItemHolder<T, V>> {

    private final HolderCallback<? extends MailItemHolder> firstAvatarSource;
    private final HolderCallback<? extends MailItemHolder> secondAvatarSource;

    public MailListItemBinder(Context context, AdapterConfig<V> dataSource,
                              View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                              HolderCallback<? extends MailItemHolder> firstAvatarSource,
                              HolderCallback<? extends MailItemHolder> secondAvatarSource) {
        super(context, dataSource, onClickListener, onLongClickListener);
        this.firstAvatarSource = firstAvatarSource;
        this.secondAvatarSource = secondAvatarSource;
    }

    @Override
    public MailItemHolder<T, V> createViewHolder(ViewGroup parent, T itemView) {
        return new MailItemHolder<>(parent, itemView, firstAvatarSource, secondAvatarSource);
    }

    @Override
    public int getLayoutId() {
        return R.layout.mail_list_item;
    }

    @Override
    public void onRecycled(MailItemHolder<T, V> holder) {
    }
}
