/*
 * Backs a list of mailbox accounts to choose from, with each row showing the login, an optional
 * full name and an avatar. Rows come from the data manager's account list. A resource observer
 * reloads them on any change or invalidation and passes them through filterProfiles before
 * notifying the list. A row is enabled only when the optional feature is supported for its login
 * and the visibility controller allows it, and that same result greys out the row's text.
 * stopObserving unregisters the observer that the constructor registers.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public class AccountChooserAdapter extends BaseAccountAdapter {

    private List<MailboxProfile> profiles;
    private final LayoutInflater inflater;
    private final Context context;
    private final CommonDataManager dataManager;
    private final ChooseAccountActivity.VisibilityController visibilityController;
    private final MailFeature feature;

    private final ImageLoaderRepository avatarLoaderManager;

    /**
     * Watches both the account item and account directory content types. Both callbacks reload the
     * full account list from the data manager.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts") {
        @Override
        public void onChanged() {
            updateProfiles(dataManager.getAccounts());
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public AccountChooserAdapter(Context context, ChooseAccountActivity.VisibilityController visibilityController, MailFeature feature) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.dataManager = CommonDataManager.from(context);
        // Registration happens in the constructor, so each instance stays registered until
        // stopObserving is called.
        dataManager.registerObserver(accountsObserver);
        this.visibilityController = visibilityController;
        this.avatarLoaderManager = ImageLoaderRepository.from(context);
        this.context = context;
        this.feature = feature;
    }

    /**
     * Replaces the whole list after filtering and tells the attached view to rebind every row.
     */
    public void updateProfiles(List<MailboxProfile> profiles) {
        this.profiles = filterProfiles(profiles);
        notifyDataSetChanged();
    }

    public void stopObserving() {
        dataManager.unregisterObserver(accountsObserver);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public MailboxProfile getProfileAt(int position) {
        return profiles.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getProfileAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an account when an update
        // reorders the list.
        return position;
    }

    private String getFullName(String login) {
        return dataManager.getAccountFullName(login);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Inflates the row and caches its three child views in a holder set as the tag. Recycled
        // views then skip the lookups and go straight to bindView.
        if (result == null) {
            result = inflater.inflate(R.layout.account_chooser_list_item, null);

            AccountChooserViewHolder holder = new AccountChooserViewHolder();
            holder.emailView = (TextView) result.findViewById(R.id.account_email);
            holder.nameView = (TextView) result.findViewById(R.id.account_name);
            holder.avatarView = (ImageView) result.findViewById(R.id.avatar);
            result.setTag(holder);
        }
        bindView(position, (AccountChooserViewHolder) result.getTag());
        return result;
    }

    private void bindView(int position, AccountChooserViewHolder holder) {
        String login = profiles.get(position).getLogin();

        // The avatar request is keyed by login and receives the account's display name along with
        // the target view.
        avatarLoaderManager.getImageRequest(login).
                load(holder.avatarView, getDisplayName(login), context);

        holder.emailView.setText(login);
        holder.emailView.setEnabled(isEnabled(position));

        String fullName = getFullName(login);
        // A null or empty full name hides the name line entirely instead of leaving a blank gap.
        if (TextUtils.isEmpty(fullName)) {
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.nameView.setText(fullName);
            holder.nameView.setVisibility(View.VISIBLE);
        }

        holder.nameView.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // The feature check is skipped when no feature was given; otherwise both it and the
        // visibility controller must pass. Because of short-circuiting, the controller is not
        // asked when the feature check fails.
        final AccountManagerWrapper mailboxAuthenticator = Authenticator.getAccountManagerWrapper(context.getApplicationContext());

        final MailboxProfile profile = profiles.get(position);
        return (feature == null || dataManager.isFeatureSupported(profile.getLogin(), feature, context))
                && visibilityController.isEnabled(mailboxAuthenticator, profile.getLogin());
    }

    /**
     * Returns the list unchanged. Subclasses can override it to drop accounts before they reach
     * the rows.
     */
    protected List<MailboxProfile> filterProfiles(List<MailboxProfile> profiles) {
        return profiles;
    }

    private static class AccountChooserViewHolder {
        private TextView emailView;
        private TextView nameView;
        private ImageView avatarView;
    }
}
