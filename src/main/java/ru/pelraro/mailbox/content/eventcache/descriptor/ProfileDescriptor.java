package ru.pelraro.mailbox.content.eventcache.descriptor;

import ru.pelraro.fragments.adapter.AccountItem;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Copies an account item, its name included, with its own profile copy, so later edits to the live
 * profile do not reach the snapshot.
 */
public class ProfileDescriptor extends BaseFieldDescriptor<AccountItem> {

    @Override
    public AccountItem copy(AccountItem source) {
        return new AccountItem(
                new MailboxProfile(source.getProfile()),
                source.getName(),
                source.getCounter(),
                source.isEnabled());
    }
}
