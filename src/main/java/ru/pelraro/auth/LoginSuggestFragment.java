/*
 * Keeps the device accounts handed to setSuggestions and filters them by the current settings into
 * a list of account names. That list backs the adapter of a ListView built in onCreateView. Both
 * setSuggestions and a settings change refilter at once, so accounts may arrive before or after
 * the view exists. An empty result hides the view and notifies a LoginSuggestCallback activity. A
 * tap, or an account picked in the system chooser, goes to a LoginSuggestListener activity
 * together with the type the subclass assigns to that login.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows logins found on the device under the service chooser: accounts of the configured account
 * types whose domain is one of the configured domains. A tap signs in with that login.
 */
public abstract class LoginSuggestFragment extends Fragment {

    /**
     * Request code of the account chooser; the activity can recognize the result with
     * isSuggestRequestCode.
     */
    private static final int REQUEST_CODE_CHOOSE_ACCOUNT = 4301;

    /**
     * Gets the login the user picked.
     */
    public interface LoginSuggestListener {
        void onSuggestionSelected(String login, Authenticator.Type type);
    }

    public interface LoginSuggestCallback {
        void onSuggestionsHidden();
    }

    /**
     * Which device accounts are suggested; an empty list allows all.
     */
    public interface LoginSuggestSettings {
        List<String> getAccountTypes();

        List<String> getDomains();
    }

    /**
     * Copy of the last accounts given, kept so that new settings can be applied without asking for
     * accounts again.
     */
    private final List<Account> mAccounts = new ArrayList<>();
    /**
     * The adapter is built on this very list object, so it is cleared and refilled in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    private final List<String> mSuggestions = new ArrayList<>();
    /**
     * Null until onCreateView or updateSuggestSettings runs. While it is null, every account is
     * suggested.
     */
    private LoginSuggestSettings mSettings;
    private ArrayAdapter<String> mAdapter;
    /**
     * Null before onCreateView, so updateVisibility does nothing until the view exists.
     */
    private View mRoot;

    public static boolean isSuggestRequestCode(int requestCode) {
        return requestCode == REQUEST_CODE_CHOOSE_ACCOUNT;
    }

    protected abstract Authenticator.Type getAuthenticatorType(String accountName);

    public abstract LoginSuggestSettings getSuggestSettings();

    public void updateSuggestSettings(LoginSuggestSettings settings) {
        mSettings = settings;
        applySuggestions();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Replaces any settings given earlier through updateSuggestSettings.
        mSettings = getSuggestSettings();
        ListView list = new ListView(getContext());
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mSuggestions);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSuggestionClicked((String) parent.getItemAtPosition(position));
            }
        });
        mRoot = list;
        // Shows accounts that were given before the view existed.
        applySuggestions();
        return list;
    }

    /**
     * The accounts are copied, so later changes to the caller's list show only after another call.
     * Null clears the suggestions.
     */
    public void setSuggestions(List<Account> accounts) {
        mAccounts.clear();
        if (accounts != null) {
            mAccounts.addAll(accounts);
        }
        applySuggestions();
    }

    private void applySuggestions() {
        mSuggestions.clear();
        for (Account account : mAccounts) {
            if (isSuggested(account)) {
                mSuggestions.add(account.name);
            }
        }
        // Before onCreateView there is no adapter, but the names are still filtered, so the list
        // is ready when the view is made.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateVisibility();
    }

    /**
     * Both conditions must hold, and a null or empty list lets everything through. With types
     * ["com.google"] and no domains, any account of type "com.google" passes whatever its name,
     * and every other type fails.
     */
    private boolean isSuggested(Account account) {
        if (mSettings == null) {
            return true;
        }
        List<String> types = mSettings.getAccountTypes();
        List<String> domains = mSettings.getDomains();
        String domain = Authenticator.getDomainFromLogin(account.name);
        return (types == null || types.isEmpty() || types.contains(account.type))
                && (domains == null || domains.isEmpty() || domains.contains(domain));
    }

    private void updateVisibility() {
        if (mRoot == null) {
            return;
        }
        // The callback fires on every refilter that ends empty while the view exists, not only
        // when the view changes from shown to hidden.
        boolean empty = mSuggestions.isEmpty();
        mRoot.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty && getActivity() instanceof LoginSuggestCallback) {
            ((LoginSuggestCallback) getActivity()).onSuggestionsHidden();
        }
    }

    /**
     * Lets the user pick any device account not in the list.
     */
    protected void chooseOtherAccount() {
        // The chooser offers only "com.google" accounts. It is started from the activity, so its
        // result arrives in the activity's onActivityResult, and this fragment sees it only if the
        // activity passes it on.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        getActivity().startActivityForResult(intent, REQUEST_CODE_CHOOSE_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, a missing intent or another request code goes to the superclass.
        if (isSuggestRequestCode(requestCode) && resultCode == Activity.RESULT_OK && data != null) {
            onSuggestionClicked(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null login, such as a result without KEY_ACCOUNT_NAME, is dropped. Nothing happens when
     * the activity is not a LoginSuggestListener.
     */
    private void onSuggestionClicked(String login) {
        if (login != null && getActivity() instanceof LoginSuggestListener) {
            ((LoginSuggestListener) getActivity()).onSuggestionSelected(login, getAuthenticatorType(login));
        }
    }
}
