/*
 * An activity that hosts a single FoldersSettingsFragment in the fragment container and passes it
 * the login from the intent.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FoldersSettingsFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Folder list editing of the account given in the "account_login" extra.
 */
public class FoldersSettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // The fragment is added only on first creation, because the fragment manager restores it
        // on recreation.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container,
                    FoldersSettingsFragment.newInstance(getIntent().getStringExtra("account_login")));
        }
    }
}
