package ru.pelraro.fragments.mailbox;

/**
 * Base of the mail list screens that show advertising inside a mailbox (folder and thread lists).
 */
public abstract class BaseMailboxFragment extends BaseAdvertisingFragment {
}
