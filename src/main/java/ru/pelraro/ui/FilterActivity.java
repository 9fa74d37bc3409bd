/*
 * Shows the filter screen: a FilterViewFragment built from the launching intent, in a single
 * fragment container.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterViewFragment;

public class FilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, FilterViewFragment.fromIntent(getIntent()));
        }
    }
}
