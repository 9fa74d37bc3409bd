package ru.pelraro.mailbox.content.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads contacts from the device address book (needs the contacts permission). Contacts are not
 * tied to a mail account, so their account is null.
 */
public final class SystemContactsProviderHelper {

    private SystemContactsProviderHelper() {
    }

    /**
     * One contact per e-mail address. With emailsOnly, address book entries without an address
     * are left out; otherwise each of them becomes a contact with a null e-mail. With withPhones,
     * each contact carries the phone numbers of its address book entry. The phone answers those
     * with an address in the order of their names, whatever the case, so that the address book
     * shows each first letter as one group.
     */
    public static List<Contact> getSystemContacts(Context context, boolean emailsOnly, boolean withPhones) {
        ContentResolver resolver = context.getContentResolver();
        Map<Long, List<Contact>> byContactId = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    String email = cursor.getString(1);
                    if (!TextUtils.isEmpty(email)) {
                        addContact(byContactId, contactId, new Contact(email, cursor.getString(2), null));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (!emailsOnly) {
            readContactsWithoutEmail(resolver, byContactId);
        }
        if (withPhones) {
            readPhones(resolver, byContactId);
        }
        List<Contact> result = new ArrayList<>();
        for (List<Contact> contacts : byContactId.values()) {
            result.addAll(contacts);
        }
        return result;
    }

    private static void readContactsWithoutEmail(ContentResolver resolver, Map<Long, List<Contact>> byContactId) {
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (!byContactId.containsKey(contactId)) {
                    addContact(byContactId, contactId, new Contact(null, cursor.getString(1), null));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static void readPhones(ContentResolver resolver, Map<Long, List<Contact>> byContactId) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor == null) {
            return;
        }
        // Keyed by instance: two entries with the same address and name are equal contacts.
        Map<Contact, List<Phone>> phones = new IdentityHashMap<>();
        try {
            while (cursor.moveToNext()) {
                List<Contact> contacts = byContactId.get(cursor.getLong(0));
                String number = cursor.getString(1);
                if (contacts == null || TextUtils.isEmpty(number)) {
                    continue;
                }
                for (Contact contact : contacts) {
                    List<Phone> contactPhones = phones.get(contact);
                    if (contactPhones == null) {
                        contactPhones = new ArrayList<>();
                        phones.put(contact, contactPhones);
                    }
                    contactPhones.add(new Phone(number, contact));
                }
            }
        } finally {
            cursor.close();
        }
        for (Map.Entry<Contact, List<Phone>> entry : phones.entrySet()) {
            entry.getKey().setPhones(entry.getValue());
        }
    }

    private static void addContact(Map<Long, List<Contact>> byContactId, long contactId, Contact contact) {
        List<Contact> contacts = byContactId.get(contactId);
        if (contacts == null) {
            contacts = new ArrayList<>();
            byContactId.put(contactId, contacts);
        }
        contacts.add(contact);
    }
}
