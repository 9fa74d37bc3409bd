package ru.pelraro.mailbox.content;

/**
 * Sociodemographic values kept in the account user data and passed on with ad requests.
 */
public enum AdParamsKeys {
    AGE("age"),
    GENDER("gender");

    private final String mUserDataKey;

    AdParamsKeys(String userDataKey) {
        mUserDataKey = userDataKey;
    }

    /**
     * Key of the value in the account user data.
     */
    public String userData() {
        return mUserDataKey;
    }
}
