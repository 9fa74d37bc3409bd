/*
 * Lists address book contacts in a RecyclerView, each row built from the platform's two-line list
 * item with the shown name above the address. setContacts replaces the whole list and redraws it.
 * Each holder keeps the contact it was last bound to. A tap passes that contact to the optional
 * host, and a long tap opens the contact screen with the contact's name and address.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ContactActivity;
import ru.pelraro.ui.ContactsHost;

/**
 * The contacts of the address book, one row each with the name and the address; a tap hands the
 * contact to the host screen.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactHolder> {

    private final Context mContext;
    @Nullable
    private final ContactsHost mHost;
    /**
     * The adapter's own list: setContacts clears it and refills it from the caller's list instead
     * of keeping that list.
     */
    private final List<Contact> mContacts = new ArrayList<>();

    public ContactsAdapter(Context context, @Nullable ContactsHost host) {
        mContext = context;
        mHost = host;
    }

    public void setContacts(@NonNull List<Contact> contacts) {
        mContacts.clear();
        mContacts.addAll(contacts);
        // No per-item changes are tracked, so every row is redrawn.
        notifyDataSetChanged();
    }

    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    /**
     * The name shown for a contact: its display name, else its address.
     */
    public static String getShownName(Contact contact) {
        return TextUtils.isEmpty(contact.getDisplayName()) ? contact.getEmail() : contact.getDisplayName();
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        holder.bind(getItem(position));
    }

    class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final TextView mName;
        private final TextView mEmail;
        /**
         * Set in bind; recycled holders are rebound by onBindViewHolder, so this follows the row's
         * current contact.
         */
        private Contact mContact;

        ContactHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(android.R.id.text1);
            mEmail = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(Contact contact) {
            mContact = contact;
            mName.setText(getShownName(contact));
            mEmail.setText(contact.getEmail());
        }

        @Override
        public void onClick(View v) {
            // The host may be null, and a holder tapped before its first bind has no contact; in
            // both cases the tap does nothing.
            if (mHost != null && mContact != null) {
                mHost.onContactSelected(mContact);
            }
        }

        /**
         * A long tap shows the contact's card.
         */
        @Override
        public boolean onLongClick(View v) {
            // The third value is the contact in RFC 822 form, name plus address as Rfc822Token
            // formats them, with no comment part.
            ContactInfoFragment.ContactInfo info = new ContactInfoFragment.ContactInfo(mContact.getDisplayName(), mContact.getEmail(),
                    new Rfc822Token(mContact.getDisplayName(), mContact.getEmail(), null).toString(), false);
            mContext.startActivity(new Intent(mContext, ContactActivity.class).putExtra("contactInfo", info));
            // Returning true consumes the long tap, so no ordinary click is reported for it.
            return true;
        }
    }
}
