/*
 * Offers contacts as completions for an address field. The constructor keeps only contacts that
 * have an address and works out the first matches for the given text. The Filter reruns the same
 * matching for each typed text and swaps the shown list. Each row shows the name, or the address
 * when there is no name, above the address.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Address suggestions: the contacts with an address where a word of the address or of the name
 * starts with the typed text. A picked suggestion puts its address into the input.
 */
public class ContactsAutocompleteAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater mInflater;
    private final List<Contact> mContacts;
    /**
     * The rows on screen. publishResults replaces the whole list and never changes it in place.
     */
    private List<Contact> mShown;

    public ContactsAutocompleteAdapter(Context context, List<Contact> contacts, String text) {
        mInflater = LayoutInflater.from(context);
        mContacts = new ArrayList<>();
        for (Contact contact : contacts) {
            // Contacts without an address are dropped once here, so every row can show and insert
            // an address.
            if (!TextUtils.isEmpty(contact.getEmail())) {
                mContacts.add(contact);
            }
        }
        mShown = select(text);
    }

    /**
     * The contacts matching the text; none for empty text.
     */
    List<Contact> select(CharSequence text) {
        if (text == null || text.toString().trim().isEmpty()) {
            return Collections.emptyList();
        }
        // The text is trimmed, lower-cased in the default locale and prefixed with a space, so
        // contains finds it only right after a space in a words string. For example, typed " Iv"
        // is searched as " iv".
        String word = " " + text.toString().trim().toLowerCase(Locale.getDefault());
        List<Contact> result = new ArrayList<>();
        for (Contact contact : mContacts) {
            String emailWords = Contact.getEmailWords(contact.getEmail());
            String nameWords = Contact.getNameWords(contact.getDisplayName());
            if ((emailWords != null && emailWords.contains(word))
                    || (nameWords != null && nameWords.contains(word))) {
                result.add(contact);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Contact getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the contact ids.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Contact contact = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(
                TextUtils.isEmpty(contact.getDisplayName()) ? contact.getEmail() : contact.getDisplayName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.getEmail());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread and reads mContacts, which nothing changes
                // after the constructor.
                List<Contact> found = select(constraint);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values field is read as no matches.
                mShown = results.values == null ? Collections.<Contact>emptyList() : (List<Contact>) results.values;
                // An empty result invalidates the data, which lets the dropdown close. Any other
                // result just refreshes the rows.
                if (mShown.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The address is the text put into the field when a row is picked.
                return ((Contact) resultValue).getEmail();
            }
        };
    }
}
