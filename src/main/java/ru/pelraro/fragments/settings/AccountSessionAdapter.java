/*
 * Shows a list of account profiles, copied on construction and on setAccounts, with a terminate
 * button per row. isEnabled asks the visibility controller, passing the account manager and the
 * row's login, each time it runs. getView uses that answer to enable the row and its button and to
 * attach or clear the click handler that passes the account to TerminateClickListener.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Accounts of the security screen, one row a login with a button that terminates its other
 * sessions. The button works only for accounts the visibility controller enables.
 */
public class AccountSessionAdapter extends BaseAdapter {

    /**
     * Receives a tap on the terminate button of a row.
     */
    public interface TerminateClickListener {
        void onTerminateClicked(MailboxProfile account);
    }

    private final LayoutInflater mInflater;
    private final TerminateClickListener mListener;
    private final ChooseAccountActivity.VisibilityController mVisibility;
    private final AccountManagerWrapper mAccountManager;
    private List<MailboxProfile> mAccounts;

    public AccountSessionAdapter(Context context, List<MailboxProfile> accounts, TerminateClickListener listener,
            ChooseAccountActivity.VisibilityController visibility) {
        mInflater = LayoutInflater.from(context);
        // Copied, so later changes to the caller's list do not alter the rows.
        mAccounts = new ArrayList<>(accounts);
        mListener = listener;
        mVisibility = visibility;
        mAccountManager = Authenticator.getAccountManagerWrapper(context);
    }

    /**
     * Replaces the copy without notifying the list; rows change only after notifyDataSetChanged.
     */
    public void setAccounts(List<MailboxProfile> accounts) {
        mAccounts = new ArrayList<>(accounts);
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public MailboxProfile getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Computed on every call, not cached, so a change in the controller's answer shows the
        // next time the list asks.
        return mVisibility.isEnabled(mAccountManager, getItem(position).getLogin());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.account_session_item, parent, false);
        final MailboxProfile account = getItem(position);
        boolean enabled = isEnabled(position);
        ((TextView) view.findViewById(R.id.login)).setText(account.getLogin());
        View terminate = view.findViewById(R.id.terminate);
        terminate.setEnabled(enabled);
        // A disabled row clears the listener, so a recycled view that was bound to an enabled
        // account cannot fire for that old account.
        terminate.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check: the listener given to the constructor must not be
                // null once any row is enabled.
                mListener.onTerminateClicked(account);
            }
        } : null);
        view.setEnabled(enabled);
        return view;
    }
}
