/*
 * Builds each settings row in code and fills it for one profile. getView creates a row once
 * through createRow and keeps its views in a ViewHolder stored as the view's tag. bind then fills
 * those views for the profile at that position. It reads both names from the system account
 * manager, loads the avatar through the image loader, and sets new click listeners that call the
 * Listener given to setListener.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Rows of the name and avatar settings: per account its avatar, login, first and last name. A tap
 * on the avatar or on a name goes to the Listener with the stored name, null when none is stored.
 * Names are read from the account's user data each time a row is bound, so notifyDataSetChanged
 * shows stored changes.
 */
public class AccountListAdapter extends BaseAdapter {

    /**
     * Set through setListener; it may be set or replaced after rows are bound, since each click
     * reads mListener at the moment of the tap.
     */
    public interface Listener {

        void onAvatarClick(MailboxProfile profile);

        void onFirstNameClick(MailboxProfile profile, String firstName);

        void onLastNameClick(MailboxProfile profile, String lastName);
    }

    private final Context mContext;
    /**
     * The caller's list itself, not a copy: changes the caller makes to it show after
     * notifyDataSetChanged.
     */
    private final List<MailboxProfile> mProfiles;
    private final AccountManagerWrapper mAccountManager;
    private final ImageLoaderRepository mImageLoader;
    private Listener mListener;

    public AccountListAdapter(Context context, List<MailboxProfile> profiles) {
        mContext = context;
        mProfiles = profiles;
        mAccountManager = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        mImageLoader = ImageLoaderRepository.from(context);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mProfiles.size();
    }

    @Override
    public MailboxProfile getItem(int position) {
        return mProfiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag; only a fresh row is built and
        // tagged.
        if (convertView == null) {
            convertView = createRow(holder = new ViewHolder());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bind(holder, mProfiles.get(position));
        return convertView;
    }

    private View createRow(ViewHolder holder) {
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px; it pads the row and the text
        // column, and four times it (64 dp, 128 px here) sizes the square avatar.
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(mContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        holder.avatar = new ImageView(mContext);
        row.addView(holder.avatar, new LinearLayout.LayoutParams(padding * 4, padding * 4));

        LinearLayout texts = new LinearLayout(mContext);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        holder.login = new TextView(mContext);
        holder.firstName = new TextView(mContext);
        holder.firstName.setHint(R.string.first_name_title);
        holder.lastName = new TextView(mContext);
        holder.lastName.setHint(R.string.last_name_title);
        texts.addView(holder.login);
        texts.addView(holder.firstName);
        texts.addView(holder.lastName);
        // Width 0 with weight 1 lets the text column take all the width left beside the avatar.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    private void bind(ViewHolder holder, final MailboxProfile profile) {
        final String login = profile.getLogin();
        final String firstName = getUserData(login, "account_key_first_name");
        final String lastName = getUserData(login, "account_key_last_name");
        // Avatar placeholder name: the first name, or the login when no first name is stored (null
        // or empty).
        String displayName = TextUtils.isEmpty(firstName) ? login : firstName;
        mImageLoader.getImageRequest(login).load(holder.avatar, displayName, mContext);
        holder.login.setText(login);
        holder.firstName.setText(firstName);
        holder.lastName.setText(lastName);

        // Listeners are set again on every bind because rows are recycled; each one captures the
        // profile and the names read for this bind, so a tap reports the values shown.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAvatarClick(profile);
                }
            }
        });
        holder.firstName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFirstNameClick(profile, firstName);
                }
            }
        });
        holder.lastName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLastNameClick(profile, lastName);
                }
            }
        });
    }

    private String getUserData(String login, String key) {
        // The account is looked up by login under the fixed account type "com.my.mail".
        return mAccountManager.getUserData(new Account(login, "com.my.mail"), key);
    }

    /**
     * Views made by createRow for one row, kept in the row's tag so bind does not look them up
     * again.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView login;
        private TextView firstName;
        private TextView lastName;
    }
}
