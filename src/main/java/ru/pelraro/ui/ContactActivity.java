package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Shows one address of a message (extra "contactInfo"); the caller rebinds its header when it
 * comes back.
 */
public class ContactActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            ContactInfoFragment.ContactInfo info =
                    (ContactInfoFragment.ContactInfo) getIntent().getSerializableExtra("contactInfo");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ContactInfoFragment.newInstance(info))
                    .commit();
        }
    }
}
