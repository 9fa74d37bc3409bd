/*
 * Holds one address, trimmed, with null stored as an empty string. isValid runs the
 * authenticator's email validator on every call instead of caching the result.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.io.Serializable;

import ru.pelraro.auth.Authenticator;

/**
 * One address bubble of an address field.
 */
public class EmailChipItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mEmail;

    public EmailChipItem(String email) {
        mEmail = email == null ? "" : email.trim();
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isValid() {
        return Authenticator.EmailValidator.isValid(mEmail);
    }
}
