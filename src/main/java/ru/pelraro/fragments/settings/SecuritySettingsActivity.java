/*
 * Hosts SecuritySettingsFragment in a plain fragment container; the fragment is added only on
 * first creation, since after recreation the fragment manager restores the one already added.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.BaseMailActivity;

/**
 * The settings' "security" entry: the accounts' sessions on SecuritySettingsFragment.
 */
public class SecuritySettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, new SecuritySettingsFragment());
        }
    }
}
