package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.addressbook.ContactsAutocompleteAdapter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Builds the address suggestions of an address field from the contacts loaded last.
 */
public class ContactsAdapterFactory {

    private ContactsAdapterFactory() {
    }

    /**
     * Without the contacts permission the contacts permission plate counts a show, since the
     * suggestions lack the phone's contacts then.
     */
    public static ContactsAutocompleteAdapter create(Context context, ShowCounter permissionPlate, String text) {
        if (permissionPlate != null && !Permission.READ_CONTACTS.isGranted(context) && permissionPlate.isEligible()) {
            permissionPlate.recordShow();
        }
        List<Contact> contacts = AddressBookFragment.provide();
        return new ContactsAutocompleteAdapter(context,
                contacts == null ? Collections.<Contact>emptyList() : contacts, text);
    }
}
