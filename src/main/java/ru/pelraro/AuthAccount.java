/*
 * Holds the four fixed OAuth client values as an immutable, serializable value. They are set once
 * in the constructor and only read through the getters.
 */
package ru.pelraro;

import java.io.Serializable;

/**
 * An OAuth client the app signs in through: its id, secret, scope and redirect URI.
 */
public class AuthAccount implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across builds, as long as the fields keep
     * their names and types.
     */
    private static final long serialVersionUID = 2318907462513470872L;

    private final String mClientId;
    private final String mClientSecret;
    private final String mScope;
    private final String mRedirectUri;

    public AuthAccount(String clientId, String clientSecret, String scope, String redirectUri) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mScope = scope;
        mRedirectUri = redirectUri;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }
}
