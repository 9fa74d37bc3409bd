package ru.pelraro.ui;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The screen that shows the address book: told which contact the user picked.
 */
public interface ContactsHost {

    void onContactSelected(@NonNull Contact contact);
}
