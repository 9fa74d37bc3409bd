package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * A screen that shows mail views; it tells which one is the active one.
 */
public interface MailViewFragmentHost {

    MailViewFragment getMailViewFragment();
}
