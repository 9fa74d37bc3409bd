package ru.pelraro.fragments.adapter.maillist;

import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * A mail row with a sender avatar. The binder looks the avatar up once, when the holder is made.
 */
public class ThreadViewHolderBase<T extends ItemView, V extends MailListItem<?>> extends MailItemHolder<T, V> {

    public FramedImageView avatarImage;

    public ThreadViewHolderBase(ViewGroup parent, T views, HolderCallback<? extends MailItemHolder> clickCallback,
                                HolderCallback<? extends MailItemHolder> longClickCallback) {
        super(parent, views, clickCallback, longClickCallback);
    }
}
