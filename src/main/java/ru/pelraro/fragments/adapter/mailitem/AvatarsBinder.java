/*
 * Supplies the avatar row variant: all binding is inherited from AvatarBinderBase, and this class
 * only picks the layout and the holder type. The two HolderCallback values are kept as given and
 * handed unchanged to each ThreadViewHolderBase it creates, so every holder from this binder gets
 * the same pair.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.ThreadViewHolderBase;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailItem;

public class AvatarsBinder<T extends ItemView, V extends MailItem<?>>
        extends AvatarBinderBase<T, V, ThreadViewHolderBase<T, V>> {

    /**
     * The binder never uses either callback itself; both only pass through to the holders.
     */
    private final HolderCallback<? extends MailItemHolder> firstAvatarSource;
    private final HolderCallback<? extends MailItemHolder> secondAvatarSource;

    public AvatarsBinder(Context context, AdapterConfig<V> dataSource,
                         View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                         HolderCallback<? extends MailItemHolder> firstAvatarSource,
                         HolderCallback<? extends MailItemHolder> secondAvatarSource) {
        super(context, dataSource, onClickListener, onLongClickListener);
        this.firstAvatarSource = firstAvatarSource;
        this.secondAvatarSource = secondAvatarSource;
    }

    @Override
    public ThreadViewHolderBase<T, V> createViewHolder(ViewGroup parent, T itemView) {
        return new ThreadViewHolderBase<>(parent, itemView, firstAvatarSource, secondAvatarSource);
    }

    @Override
    public int getLayoutId() {
        return R.layout.mail_list_item_avatars;
    }
}
