/*
 * Feeds MailAccount items to an AdapterView as rows of the search_suggest_account layout, each
 * showing the account name and e-mail. A holder kept in the row's tag spares the findViewById
 * calls when a row view is recycled.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailAccount;

/**
 * The accounts section of the search suggestions: the accounts whose e-mail matches
 * the query, shown by name and e-mail.
 */
public class AccountsSuggestAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so the adapter reports no rows until setAccounts is called.
     */
    private List<MailAccount> accounts = new ArrayList<>();

    public AccountsSuggestAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept as passed; the owner redraws.
     */
    public void setAccounts(List<MailAccount> accounts) {
        // The list must not be null, because getCount calls size on it; it is not copied, so later
        // changes to it show on the next redraw.
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a place in the list, not an account.
        return position;
    }

    private static class AccountHolder {
        TextView name;
        TextView email;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountHolder holder;
        // A null convertView means a fresh row; otherwise the holder stored in its tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_suggest_account, parent, false);
            holder = new AccountHolder();
            holder.name = (TextView) convertView.findViewById(R.id.account_name);
            holder.email = (TextView) convertView.findViewById(R.id.account_email);
            convertView.setTag(holder);
        } else {
            holder = (AccountHolder) convertView.getTag();
        }
        MailAccount account = accounts.get(position);
        // Accounts without a name show only the e-mail.
        holder.name.setVisibility(TextUtils.isEmpty(account.getName()) ? View.GONE : View.VISIBLE);
        holder.name.setText(account.getName());
        holder.email.setText(account.getEmail());
        return convertView;
    }
}
