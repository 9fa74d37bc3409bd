/*
 * Spinner adapter over the account profiles that the data manager returns at construction, showing
 * each login as the item text. A checked position marks the tick in the drop-down, and an optional
 * only-enabled position limits which row can be chosen. Rows whose login is unauthorized are
 * disabled as well. Both positions are plain fields set by callers, and -1 means none.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AccountSpinnerAdapter extends ArrayAdapter<MailboxProfile> implements SpinnerAdapter {

    /**
     * Set through setCheckedPosition. With -1, no drop-down row shows a tick.
     */
    private int checkedPosition = -1;
    /**
     * Example: with 1 here, only row 1 can be enabled and every other row is disabled; -1 lifts
     * this limit.
     */
    private int onlyEnabledPosition = -1;

    public AccountSpinnerAdapter(Context context) {
        super(context,
                R.layout.account_spinner_dropdown,
                android.R.id.text1,
                CommonDataManager.from(context).getAccounts());
        setDropDownViewResource(R.layout.account_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills text1 from the item's toString, and bindText then overwrites it
        // with the login and the enabled state.
        View result = super.getView(position, convertView, parent);
        bindText(position, result);
        return result;
    }

    private void bindText(int position, View view) {
        TextView text = (TextView) view.findViewById(android.R.id.text1);

        MailboxProfile profile = getItem(position);
        text.setText(profile.getLogin());

        text.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View result = super.getDropDownView(position, convertView, parent);
        bindText(position, result);

        boolean selected = checkedPosition == position;
        // The drop-down item layout must hold a CheckedTextView under text1, or this cast fails.
        CheckedTextView checkedTextView = (CheckedTextView) result.findViewById(android.R.id.text1);
        checkedTextView.setChecked(selected);
        return result;
    }

    @Override
    public boolean isEnabled(int position) {
        MailboxProfile item = getItem(position);

        boolean enableDueCheckedPosition = onlyEnabledPosition == -1 || onlyEnabledPosition == position;
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getContext());
        return enableDueCheckedPosition && !MailboxProfile.isUnauthorized(item.getLogin(), accountManager);
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    public void setOnlyEnabledPosition(int onlyEnabledPosition) {
        this.onlyEnabledPosition = onlyEnabledPosition;
    }

    /**
     * Linear scan for an exact login match that returns the first index found. It returns -1 when
     * the login is absent, which matches the "none" value of setCheckedPosition.
     */
    public int indexOfLogin(String login) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getLogin().equals(login)) {
                return i;
            }
        }

        return -1;
    }
}
