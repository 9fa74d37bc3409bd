/*
 * Shows a chooser of device contacts that have an email address and builds a server command that
 * shares with the contacts picked. It logs a view event when the view is created and a send event
 * after provide runs. The nested loader reads the contacts provider's email rows, which are
 * filtered and sorted in SQL, and turns each row into a Contact. The parent class drives the
 * loading and passes the chosen list to createShareCommand. Both analytics events are sent only
 * while the fragment is attached to an activity.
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

import com.my.mail.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ShareMailCommand;
import ru.pelraro.mailbox.content.contact.Contact;

public class RegShareEmailChooserFragment extends RegShareChooserFragment {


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
        // LinkedHashMap keeps the parameters in insertion order, so they reach the tracker in the
        // order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        if (!(analyticsAware instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsAware).logEvent("Social_Links_View", params);
        }
        return view;
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        // The loader gets the host activity as its context, so it must be created while the
        // fragment is attached.
        return new EmailContactsLoader(getActivity());
    }

    @Override
    protected Command createShareCommand(List<Contact> contacts) {
        // The application context is passed so the command does not hold on to the activity. The
        // mailbox context and message type come from the parent fragment.
        return new ShareMailCommand(getActivity().getApplicationContext(), new ShareMailCommand.Params(getMailboxContext(), contacts, getMsgType()));
    }

    @Override
    @Analytics
    protected void provide() {
        super.provide();
        // a placeholder context stands in when the fragment is detached; no event is sent then
        ContextWrapper analyticsAware = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        // "Type" goes in before "Action", so the send event lists the channel first.
        params.put("Action", String.valueOf("Send"));
        if (!(analyticsAware instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsAware).logEvent("Social_Links_Action", params);
        }
    }

    @Override
    protected String getChooserLabel() {
        // A caller can override the label through an intent extra whose key is itself a string
        // resource.
        String label = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
        // With no extra, the default label is formatted with the main domain string.
        return label == null ? getString(R.string.reg_share_chooser_mail_label, getString(R.string.main_domain)) : label;
    }

    @Override
    protected int getShareRequestCode() {
        // The error-message string resource id is reused as this fragment's request code.
        return R.string.reg_share_mail_error;
    }

    protected static class EmailContactsLoader extends ContactsLoader {

        public EmailContactsLoader(Context context) {
            super(context);
        }

        @Override
        protected Collection<Contact> parseContacts(Cursor cursor) {
            // Rows come in display-name order, and LinkedHashSet keeps that order while dropping
            // any contact that Contact's equals treats as already added.
            Set<Contact> contacts = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                String connectData = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                // Empty addresses are skipped here as well, even though the SQL selection already
                // excludes them.
                if (!TextUtils.isEmpty(connectData)) {
                    Contact contact = new Contact();
                    contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    contact.setConnectData(connectData);
                    contacts.add(contact);
                }
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            // Column order does not matter, because parseContacts looks up each column by name.
            return new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA1
            };
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        }

        @Override
        protected String getSelection() {
            // Rows are excluded in the provider when the address is null, empty or a lone "-".
            return ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL AND " +
                    ContactsContract.CommonDataKinds.Email.DATA + " != ''" + " AND " + ContactsContract.CommonDataKinds.Email.DATA + " != '-'";

        }

        @Override
        protected String getSortOrder() {
            // Sorting is case-insensitive, so "alice" and "Bob" come out as alice, Bob.
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }
    }
}
