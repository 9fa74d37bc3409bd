package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailboxBaseFragment;

/**
 * Headless fragment an AccessActivity adds to itself: it owns the activity's access events, keeps
 * them across recreation and hands their denied accesses to the activity.
 */
public class OwnerActivity extends MailboxBaseFragment {

    public static final String TAG = "access_owner";
}
