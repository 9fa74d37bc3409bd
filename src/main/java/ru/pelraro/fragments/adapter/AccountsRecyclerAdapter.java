package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

/**
 * Horizontal list of account avatars with counters and a highlighted selected account, matched by
 * login.
 */
public class AccountsRecyclerAdapter extends RecyclerView.Adapter implements ItemCountSource {

    private final ImageLoaderRepository avatarLoaderManager;
    private final Context context;
    private List<AccountItem> items = new ArrayList<>();

    private String selectedLogin;
    private final String counterMaxLabel;
    private final AccountSelectionListener<MailboxProfile> listener;
    private final AccountAvatarSizeHelper sizeHelper;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindAccountViewHolder((AccountItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateAccountViewHolder(parent, viewType);
    }

    public AccountsRecyclerAdapter(Context context, AccountSelectionListener<MailboxProfile> listener) {
        this.avatarLoaderManager = ImageLoaderRepository.from(context);
        this.counterMaxLabel = context.getString(R.string.action_bar_counter_max_value_exceeds_label);
        this.context = context;
        this.listener = listener;
        this.sizeHelper = new AccountAvatarSizeHelper(this, context);
    }

    public AccountItem findSelectedItem() {
        return IterableUtils.find(items, new LoginMatchPredicate(selectedLogin));
    }

    public int getSelectedPosition() {
        // Gives -1 when no item has the selected login, because indexOf of null returns -1.
        return getItems() == null ? -1 : getItems().indexOf(findSelectedItem());
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the login hash, so an item keeps its id when the list is reordered.
        return getItems() == null ? -1 : getItems().get(position).getProfile().getLogin().hashCode();
    }

    public List<AccountItem> getItems() {
        return items;
    }

    public void updateItems(List<AccountItem> newItems, String login) {
        // The callback is built from the old list and old login before both fields are replaced.
        AccountsDiffCallback callback = new AccountsDiffCallback(items, selectedLogin, newItems, login);
        selectedLogin = login;
        items = newItems;
        // Diffs are only dispatched when the size is unchanged; any added or removed account
        // causes a full redraw.
        if (callback.hasSameSize()) {
            DiffUtil.calculateDiff(callback, false).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AccountItemViewHolder onCreateAccountViewHolder(ViewGroup parent, int viewId) {
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_horizontal_list_item, null);
        return new AccountItemViewHolder(result, listener);
    }

    public void onBindAccountViewHolder(AccountItemViewHolder cellHolder, int positionRaw) {
        // Uses the holder's current adapter position rather than the position passed in.
        AccountItem item = items.get(cellHolder.getAdapterPosition());

        String login = item.getProfile().getLogin();
        cellHolder.profile = item.getProfile();

        bindItem(cellHolder, item);
        cellHolder.itemView.setTag(R.id.tag_account_login, login);
        cellHolder.itemView.setTag(R.id.tag_account_name, item.getName());
    }

    private void bindItem(final AccountItemViewHolder cellHolder, AccountItem item) {
        bindAvatar(cellHolder, item);
        cellHolder.selectionCornerView.setVisibility(isSelectedItem(item) ? View.VISIBLE : View.INVISIBLE);
        cellHolder.unauthorizedOverlayView.setVisibility(item.isUnauthorized() ? View.VISIBLE : View.GONE);
        cellHolder.unauthorizedCounterView.setVisibility(item.isUnauthorized() ? View.VISIBLE : View.GONE);
        bindCounter(cellHolder.counterView, item.getCounter(), !item.isUnauthorized());
    }

    private void bindAvatar(final AccountItemViewHolder cellHolder, AccountItem item) {

        String login = item.getLogin();
        // Compares with the login tagged on the view by the last bind, telling reuse for the same
        // account from a recycled view.
        boolean same = login.equals(cellHolder.avatarView.getTag());

        ImageRequest request = avatarLoaderManager.getImageRequest(login);
        request.load(cellHolder.avatarView,
                item.getName(),
                context, null,
                new AvatarBitmapTask(
                        cellHolder.avatarView,
                        request.getPlaceholderBitmap(),
                        request.getFallbackBitmap(),
                        cellHolder.avatarView.getBitmap(),
                        same));

        // Tagged after the load starts, so the check above always sees the previous login.
        cellHolder.avatarView.setTag(login);
        cellHolder.avatarView.setSelectedState(isSelectedItem(item));

        ViewGroup.LayoutParams avatarLParams = cellHolder.avatarView.getLayoutParams();
        ViewGroup.LayoutParams authAvatarLParams = cellHolder.unauthorizedOverlayView.getLayoutParams();
        // Avatar and overlay get the same size, chosen by account count.
        sizeHelper.applySize(avatarLParams, authAvatarLParams);
        cellHolder.avatarView.setLayoutParams(avatarLParams);
    }

    private void bindCounter(TextView counterView, long count, boolean authorized) {
        // The counter is hidden when the count is zero or the account is authorized.
        if (count == 0 || authorized) {
            counterView.setVisibility(View.GONE);
        } else {
            String countString;
            // Counts of 1000 or more show the max label instead of the number; 999 is shown as is.
            if (count < 1000) {
                countString = String.valueOf(count);
            } else {
                countString = counterMaxLabel;
            }
            counterView.setText(countString);
            counterView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSelectedItem(AccountItem item) {
        return TextUtils.equals(item.getLogin(), selectedLogin);
    }

    /**
     * Diff that treats accounts with the same login as the same item and redraws one when its data
     * or its selected state changes.
     */
    private static class AccountsDiffCallback extends DiffUtil.Callback {

        private final List<AccountItem> oldItems;
        private final List<AccountItem> newItems;
        private final String oldLogin;
        private final String newLogin;

        private AccountsDiffCallback(List<AccountItem> oldItems, String oldLogin, List<AccountItem> newItems, String newLogin) {
            this.oldItems = oldItems;
            this.oldLogin = oldLogin;
            this.newItems = newItems;
            this.newLogin = newLogin;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        private boolean hasSameSize() {
            return getOldListSize() == getNewListSize();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            String oldLogin = oldItems.get(oldItemPosition).getProfile().getLogin();
            String newLogin = newItems.get(newItemPosition).getProfile().getLogin();

            return TextUtils.equals(oldLogin, newLogin);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            AccountItem oldItem = oldItems.get(oldItemPosition);
            AccountItem newItem = newItems.get(newItemPosition);

            String oldLogin = oldItem.getProfile().getLogin();
            String newLogin = newItem.getProfile().getLogin();
            // An item changes when it gains or loses selection, even if its data is equal.
            boolean oldSelected = TextUtils.equals(oldLogin, this.oldLogin);
            boolean newSelected = TextUtils.equals(newLogin, this.newLogin);

            return oldItem.equals(newItem) && oldSelected == newSelected;
        }
    }

    static class AccountItemViewHolder extends RecyclerView.ViewHolder {

        final AccountImageView avatarView;
        final FontTextView counterView;
        final View selectionCornerView;
        final View unauthorizedCounterView;
        final View unauthorizedOverlayView;
        final View avatarLayout;

        final AccountSelectionListener<MailboxProfile> listener;
        /**
         * Set on every bind so the click listeners report the account currently shown.
         */
        MailboxProfile profile;

        private AccountItemViewHolder(View itemView, AccountSelectionListener<MailboxProfile> listener) {
            super(itemView);

            this.avatarView = (AccountImageView) itemView.findViewById(R.id.account_avatar);
            this.counterView = (FontTextView) itemView.findViewById(R.id.account_counter);
            this.selectionCornerView = itemView.findViewById(R.id.selected_account_corner);
            this.unauthorizedCounterView = itemView.findViewById(R.id.unauthorized_account_counter);
            this.unauthorizedOverlayView = itemView.findViewById(R.id.unauthorized_account_overlay);
            this.avatarLayout = itemView.findViewById(R.id.account_ava_layout);

            this.listener = listener;

            avatarView.init();
            itemView.setOnClickListener(new ItemClickListener());
            itemView.setOnLongClickListener(new ItemLongClickListener());
        }

        private class ItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                listener.onAccountClick(profile);
            }
        }

        private class ItemLongClickListener implements View.OnLongClickListener {

            @Override
            public boolean onLongClick(View v) {
                listener.onAccountLongClick(profile);
                // Returning true consumes the long press, so a plain click does not follow.
                return true;
            }
        }
    }

    /**
     * Matches items by login; a null login matches only an item whose login is also null.
     */
    private static class LoginMatchPredicate implements Predicate<AccountItem> {

        private final String login;

        private LoginMatchPredicate(String login) {
            this.login = login;
        }

        @Override
        public boolean evaluate(AccountItem item) {
            return matches(item);
        }

        public boolean matches(AccountItem item) {
            return TextUtils.equals(login, item.getProfile().getLogin());
        }
    }
}
