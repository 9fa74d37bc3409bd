package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * What the registration form collected: the owner's name and the wanted mailbox, a login (the
 * part before '@') in one of the service's domains.
 */
public class AccountData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mFirstName;
    private final String mLastName;
    private final String mLogin;
    private final String mDomain;

    public AccountData(String firstName, String lastName, String login, String domain) {
        mFirstName = firstName;
        mLastName = lastName;
        mLogin = login;
        mDomain = domain;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * The full address, login@domain.
     */
    public String getEmail() {
        return mLogin + "@" + mDomain;
    }
}
