/*
 * Attachment adapter that takes images from the shared default cache instead of a per-login cache
 * and gives rows stable ids from each item's hashCode. It wraps each regular row in a
 * delete-button frame, with the row's holder sending clicks to the item listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccountsAdapter", logLevel = Level.W)
public class AccountsAdapter extends AttachAdapter {

    public AccountsAdapter(Context context, List<? extends AttachItem> items, String accountName, ItemListener listener) {
        super(context, items, accountName, listener);
        setHasStableIds(true);
    }

    @Override
    protected ImageLoader createLoader(Context context, String account) {
        return ImageLoaderRepository.from(context).getDefaultCache();
    }

    @Override
    protected AttachBinder.BaseAttachHolder createAttachHolder(ViewGroup parent) {
        return inflateMoneyItem(parent);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    protected AccountHolder inflateMoneyItem(ViewGroup parent) {
        // The base createHolder passes the already inflated attach_item view in as parent, and
        // that view is framed here.
        ViewGroup root = AttachDeleteButtons.inflateDeleteButton(parent);
        return new AccountHolder(root, getListener());
    }

    @Override
    void bindMoneyHolder(AttachBinder.MoneyAttachHolder holder, AttachMoneyViewModel model) {
        getBinder().bindMoneyAttach(holder, model);
    }

    public static class AccountHolder extends AttachBinder.AttachHolder {

        AccountHolder(View root, ItemListener listener) {
            super(root);
            AttachDeleteButtons.bindDeleteButton(this, listener);
        }

    }

}
