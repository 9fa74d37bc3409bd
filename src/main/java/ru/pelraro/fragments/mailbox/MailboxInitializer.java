/*
 * Base for setup code bound to a MessageMenuFragment; init runs inside the constructor, before
 * subclass fields are assigned.
 */
package ru.pelraro.fragments.mailbox;

public abstract class MailboxInitializer {
    protected final MessageMenuFragment host;

    public MailboxInitializer(MessageMenuFragment host) {
        this.host = host;
        init();
    }

    protected abstract void init();
}
