/*
 * RecyclerView adapter for a list that mixes regular attachments and money attachments.
 * getItemViewType gives each position type 0 or 1, depending on whether its item is a
 * MailAttacheMoney. createHolder inflates the layout for that type, and bindHolder casts the item
 * to the model the type expects. Subclasses supply the regular-row holder and the money binding,
 * while the shared AttachBinder does the drawing. The list is held by reference, so it can be
 * swapped with setItems or edited through getItems.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccountsAdapter", logLevel = Level.W)
public abstract class AttachAdapter extends RecyclerView.Adapter {

    private static final Log log = Log.getLog(AttachAdapter.class);

    protected final LayoutInflater inflater;
    private List<? extends AttachItem> items;
    private final AttachBinder binder;
    private final AttachAdapter.ItemListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AttachBinder.BaseAttachHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycle((AttachBinder.BaseAttachHolder) holder);
    }

    public AttachAdapter(Context context, List<? extends AttachItem> items,
                         String accountName, AttachAdapter.ItemListener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // createLoader is overridable and is called during construction, so an override cannot use
        // any of its own subclass's fields, which are not yet initialised.
        binder = new AttachBinder(context, createLoader(context, accountName));
        this.listener = listener;
    }

    protected ImageLoader createLoader(Context context, String account) {
        return ImageLoaderRepository.from(context).getCacheForLogin(account);
    }

    public AttachBinder.BaseAttachHolder createHolder(ViewGroup viewGroup, int viewType) {
        AttachBinder.BaseAttachHolder holder;
        // 0 is a regular attachment, 1 is a money attachment
        switch (viewType) {
            case 0:
                ViewGroup root = inflateAttachItem(inflater, viewGroup);
                // The subclass decides how the plain attach_item view becomes a holder and may
                // wrap it first.
                holder = createAttachHolder(root);
                break;
            case 1:
                ViewGroup itemRoot = inflateMoneyItem(viewGroup);
                // The holder is built on the delete-button frame that wraps the inflated item, not
                // on the item itself.
                itemRoot = AttachDeleteButtons.inflateDeleteButton(itemRoot);
                holder = createMoneyHolder(itemRoot);
                break;
            default:
                throw new IllegalArgumentException("wrong type");
        }
        // Each new holder's thumbnail is prepared once, before its first bind.
        holder.thumbnail.prepare();
        return holder;
    }

    private ViewGroup inflateMoneyItem(ViewGroup parent) {
        return (ViewGroup) inflater.inflate(R.layout.attach_money_item, parent, false);
    }

    public void recycle(AttachBinder.BaseAttachHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the drawable keeps a reused row from showing the previous item's thumbnail.
        holder.thumbnail.setImageDrawable(null);
    }

    private ViewGroup inflateAttachItem(LayoutInflater inflater, ViewGroup parent) {
        return (ViewGroup) inflater.inflate(R.layout.attach_item, parent, false);
    }

    protected AttachBinder.MoneyAttachHolder createMoneyHolder(ViewGroup itemRoot) {
        return new AttachBinder.MoneyAttachHolder(itemRoot, listener);
    }

    public void bindHolder(AttachBinder.BaseAttachHolder holder, int position) {
        // The view type comes from getItemViewType for this position, so a type-0 item must be an
        // AttachInformation and a type-1 item an AttachMoneyViewModel, or the cast throws
        // ClassCastException.
        switch (holder.getItemViewType()) {
            case 0:
                bindInfo((AttachBinder.AttachHolder) holder, (AttachInformation) items.get(position));
                break;
            case 1:
                bindMoneyHolder((AttachBinder.MoneyAttachHolder) holder, (AttachMoneyViewModel) items.get(position));
                break;
            default:
                throw new IllegalArgumentException("wrong type");
        }
    }

    protected void bindInfo(AttachBinder.AttachHolder holder, AttachInformation item) {
        binder.bindAttach(holder, item);
    }

    abstract void bindMoneyHolder(AttachBinder.MoneyAttachHolder holder, AttachMoneyViewModel model);

    protected abstract AttachBinder.BaseAttachHolder createAttachHolder(ViewGroup viewGroup);

    @Override
    public int getItemViewType(int position) {
        // Example: [file, money, file] yields types 0, 1, 0 when the middle item is a
        // MailAttacheMoney.
        return items.get(position) instanceof MailAttacheMoney ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when rows are inserted or removed; AccountsAdapter
        // replaces this with hashCode-based ids.
        return position;
    }

    public void setItems(List<? extends AttachItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<? extends AttachItem> getItems() {
        // Returns the live list, so edits made through it show after the next notify call, as
        // AttachCancelHelper does.
        return items;
    }

    public AttachItem getItem(int position) {
        return items.get(position);
    }

    AttachAdapter.ItemListener getListener() {
        return listener;
    }

    AttachBinder getBinder() {
        return binder;
    }

    public interface ItemListener {
        void onItemClick(int position);
    }

}
