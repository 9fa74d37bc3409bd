/*
 * Lists contacts with a checkbox, a name and contact data, keeping the selection on the Contact
 * objects themselves rather than in the adapter. setContacts takes the given list and marks every
 * contact selected. toggleSelectAll, setAllSelected and getSelectedContacts then read or change
 * those flags and refresh the list.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

public class ContactsChooserAdapter extends BaseAdapter {
    /**
     * Never null: setContacts and clear both replace a missing list with the empty list.
     */
    private List<Contact> contacts = Collections.emptyList();
    private final LayoutInflater inflater;

    public ContactsChooserAdapter(Context context) {
         inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return getContact(i);
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the contact's own id, not its position.
        return getContact(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder contactViewHolder;
        // A new row stores its holder as its tag and a recycled row reuses it, so findViewById
        // runs only once per row.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.reg_share_chooser_item, parent, false);
            contactViewHolder = new ContactViewHolder(convertView);
            convertView.setTag(contactViewHolder);
        } else {
            contactViewHolder = (ContactViewHolder) convertView.getTag();
        }
        Contact contact = getContact(position);
        // Every field is set on each call because a recycled row still shows the previous contact.
        contactViewHolder.checkBox.setChecked(contact.isSelected());
        contactViewHolder.name.setText(contact.getDisplayName());
        contactViewHolder.dataText.setText(contact.getConnectData());

        return convertView;
    }

    /**
     * Set list of contacts, select them
     */
    public void setContacts(List<Contact> list) {
        // The list is used directly, not copied, and the selection flags of its contacts are
        // overwritten to selected.
        this.contacts = list == null ? Collections.<Contact>emptyList() : list;
        setAllSelected(true);
        // setAllSelected has already notified, so the list is told of the change twice here.
        notifyDataSetChanged();
    }

    /**
     * Clear all data
     */
    public void clear() {
        this.contacts = Collections.emptyList();
        // Invalidated rather than changed, so the list treats the old data as gone.
        notifyDataSetInvalidated();
    }

    /**
     * Set state of all contacts selection, notify adapter
     */
    public void setAllSelected(boolean selected) {
        for (Contact contact : contacts) {
            contact.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Select all contacts, or deselect all if all are already selected, notify adapter
     */
    public void toggleSelectAll(){
        setAllSelected(!isAllSelected());
    }

    /**
     * Get selected contacts
     */
    public List<Contact> getSelectedContacts(){
        // Keeps the list order; the result is a new list, so changing it does not affect the
        // adapter.
        List<Contact> selectedContacts = new ArrayList<>();
        for (Contact contact : contacts) {
            if(contact.isSelected()){
                selectedContacts.add(contact);
            }
        }
        return selectedContacts;
    }

    private boolean isAllSelected() {
        // An empty list counts as not all selected, so toggling it calls setAllSelected(true),
        // which changes nothing but still notifies. For example, 3 of 3 selected gives true and
        // toggling clears all; 2 of 3 gives false and toggling selects all.
        return getSelectedContacts().size() == getCount() && getCount() > 0;
    }

    /**
     * Caches the three views of a row.
     */
    private static class ContactViewHolder{

        private CheckBox checkBox;
        private TextView name;
        private TextView dataText;

        private ContactViewHolder(View convertView) {
            checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            name = (TextView) convertView.findViewById(R.id.name);
            dataText = (TextView) convertView.findViewById(R.id.data);
        }
    }
}
