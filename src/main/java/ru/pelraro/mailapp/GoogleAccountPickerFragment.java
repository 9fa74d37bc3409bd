/*
 * Shows the account emails passed in the fragment arguments and turns a tap into an authentication
 * request. The chosen email, the password from the arguments and the SMS authenticator type are
 * packed into a bundle together with the full arguments. That bundle goes to the auth handler as
 * an AUTHENTICATE message. An invalid SMS code shows an error and logs an analytics event only
 * while the fragment is attached.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAccountFragment;
import ru.pelraro.auth.Message;

public class GoogleAccountPickerFragment extends BaseAccountFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.google_account_picker_activity, container, false);
        ImageView view = (ImageView) root.findViewById(R.id.button_login_google);
        view.setImageResource(R.drawable.logo_mycom_center);
        initAccountList(root);
        return root;
    }

    private void initAccountList(View view) {
        // Each string in "emails" becomes one row and is shown in the google_account_name view of
        // the row layout.
        ArrayList<String> emails = getArguments().getStringArrayList("emails");
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.google_accounts_list_item,
                R.id.google_account_name,
                emails
        );
        ListView accountListView = (ListView) view.findViewById(R.id.google_accounts_list);
        accountListView.setAdapter(accountAdapter);
        accountListView.setOnItemClickListener(accountClickListener);
    }

    /**
     * The field initialiser runs at construction, but the arguments are read only on a click,
     * after they have been set.
     */
    private AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The adapter holds plain strings, so the item at the tapped position is the email
            // itself.
            String account = (String) adapterView.getItemAtPosition(i);
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, account);
            b.putString(AccountManager.KEY_PASSWORD,
                    getArguments().getString("BUNDLE_PARAM_PASSWORD"));
            b.putString("mailru_accountType", Authenticator.Type.SMS.toString());
            // The whole argument bundle travels with the request, so the handler sees the original
            // extras next to the chosen account.
            b.putBundle("extra_bundle", getArguments());

            getAuthHandler().onMessageHandle(new Message(Message.Id.AUTHENTICATE, b));
        }
    };

    @Analytics
    @Override
    public void onInvalidSmsCode() {
        showErrorMessage(getString(R.string.sms_auth_invalid_code));
        // A detached fragment gets a new AnalyticsAware, and the check below then skips the event,
        // while the error message is still shown.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("invalid_code"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("LoginMycom_Error", params);
        }
    }
}
