package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Picks a contact from the address book; the chosen contact's address comes back as
 * "contact_email".
 */
public class AddressBookActivity extends BaseMailActivity implements ContactsHost {

    private static final String FRAGMENT_TAG = "address_book";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_book_activity);
        // A restored activity keeps the fragment the system re-created.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.address_book_frame, createFragment(), FRAGMENT_TAG).commit();
        }
    }

    protected AddressBookFragment createFragment() {
        return AddressBookFragment.newInstance();
    }

    @Override
    public void onContactSelected(@NonNull Contact contact) {
        Intent result = new Intent();
        result.putExtra("contact_email", contact.getEmail());
        setResult(RESULT_OK, result);
        finish();
    }
}
