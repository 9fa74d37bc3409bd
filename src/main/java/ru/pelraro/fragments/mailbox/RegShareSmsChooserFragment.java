/*
 * Shows a chooser of device contacts that have a phone number and builds a server command that
 * sends them an SMS share. It logs a view event when the view is created and a send event after
 * provide runs, both only while attached to an activity. The nested loader reads the contacts
 * provider's phone rows, which are filtered and sorted in SQL. It keeps only numbers that match a
 * simple phone pattern and turns each into a Contact. The parent class drives the loading and
 * passes the picked contacts to createShareCommand.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.my.mail.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ShareSmsCommand;
import ru.pelraro.mailbox.content.contact.Contact;

public class RegShareSmsChooserFragment extends RegShareChooserFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Analytics
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // a placeholder context stands in when the fragment is detached; no event is sent then
        ContextWrapper analyticsAware = isAdded() ? getActivity() : new AnalyticsAware();
        // LinkedHashMap keeps the parameters in insertion order for the tracker.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Sms"));
        if (!(analyticsAware instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsAware).logEvent("Social_Links_View", params);
        }
        return view;
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // The loader gets the host activity as its context, so it must be created while the
        // fragment is attached.
        return new SmsContactsLoader(getActivity());
    }

    @Override
    protected Command createShareCommand(List<Contact> contacts) {
        // The application context is handed to the command instead of the activity. The mailbox
        // context and message type come from the parent fragment.
        return new ShareSmsCommand(getActivity().getApplicationContext(), new ShareSmsCommand.Params(getMailboxContext(), contacts, getMsgType()));
    }

    @Override
    protected String getChooserLabel() {
        // A caller can override the label through an intent extra keyed by a string resource.
        String label = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
        // Without the extra, the default label is formatted with the main domain string.
        return label == null ? getString(R.string.reg_share_chooser_sms_label, getString(R.string.main_domain)) : label;
    }

    @Override
    @Analytics
    protected void provide() {
        super.provide();
        // a placeholder context stands in when the fragment is detached; no event is sent then
        ContextWrapper analyticsAware = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Sms"));
        params.put("Action", String.valueOf("Send"));
        if (!(analyticsAware instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsAware).logEvent("Social_Links_Action", params);
        }
    }

    @Override
    protected int getShareRequestCode() {
        // The SMS error-message string resource id is reused as the request code.
        return R.string.reg_share_sms_error;
    }

    protected static class SmsContactsLoader extends ContactsLoader {

        /**
         * The pattern allows an optional leading plus, then one or more digits, dots, spaces,
         * parentheses or hyphens. Because matches() is used, the whole string must fit, so the
         * lazy quantifier makes no difference.
         */
        private final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]+?");

        public SmsContactsLoader(Context context) {
            super(context);
        }

        /**
         * Returns true only for a non-empty string that matches the pattern entirely. For example,
         * "+7 (912) 345-67-89" passes, while "12a" and "ext. 5" fail on the letters.
         */
        boolean isValidPhone(String str) {
            if (TextUtils.isEmpty(str)) {
                return false;
            } else {
                return phonePattern.matcher(str).matches();
            }
        }

        @Override
        protected Collection<Contact> parseContacts(Cursor cursor) {
            // Insertion order follows the SQL sort, and any contact equal to one already added is
            // dropped.
            Set<Contact> contacts = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                String connectData = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                // The pattern check discards numbers the SQL filter let through, such as ones that
                // contain letters.
                if (isValidPhone(connectData)) {
                    Contact contact = new Contact();
                    contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    contact.setConnectData(connectData);
                    contacts.add(contact);
                }
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            // parseContacts reads each of these columns by name, not by position.
            return new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.DATA1
            };
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }

        @Override
        protected String getSelection() {
            // Rows whose number is null, empty or a lone "-" are excluded in the provider before
            // parsing.
            return ContactsContract.CommonDataKinds.Phone.DATA + " IS NOT NULL AND " +
                    ContactsContract.CommonDataKinds.Phone.DATA + " != ''" + " AND " + ContactsContract.CommonDataKinds.Phone.DATA + " != '-' ";

        }

        @Override
        protected String getSortOrder() {
            // Sorting is case-insensitive ascending by display name, and this order carries into
            // the returned set.
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }
    }
}
