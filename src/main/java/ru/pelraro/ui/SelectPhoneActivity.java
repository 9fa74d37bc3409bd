/*
 * Address book screen for picking a phone: it shows a SelectPhoneFragment and, once a contact is
 * chosen, returns that contact's first phone to the caller and closes.
 */
package ru.pelraro.ui;

import android.content.Intent;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.SelectPhoneFragment;
import ru.pelraro.mailbox.content.contact.Contact;

public class SelectPhoneActivity extends AddressBookActivity {

    @Override
    protected AddressBookFragment createFragment() {
        return SelectPhoneFragment.newInstance();
    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent result = new Intent();
        // Requires at least one phone, since next() on an empty collection throws
        // NoSuchElementException; the value is cast to Serializable to fit the extra.
        result.putExtra("extra_phone", (Serializable) contact.getPhones().iterator().next());
        setResult(RESULT_OK, result);
        finish();
    }
}
