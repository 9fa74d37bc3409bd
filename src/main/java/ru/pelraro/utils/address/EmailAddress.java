package ru.pelraro.utils.address;

import java.io.Serializable;

/**
 * One parsed address: the display name (null when there is none) and the address itself.
 */
public class EmailAddress implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String SPECIALS = "()<>@,;:\\\".[]";

    private final String mName;
    private final String mAddress;

    public EmailAddress(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * The name when there is one, else the address.
     */
    public String toUserFriendlyString() {
        return mName == null || mName.isEmpty() ? mAddress : mName;
    }

    /**
     * The RFC 822 form: {@code "Name, Jr." <a@b.c>}; the name is quoted only when it holds
     * special characters.
     */
    @Override
    public String toString() {
        if (mName == null || mName.isEmpty()) {
            return mAddress;
        }
        return quoteIfNeeded(mName) + " <" + mAddress + ">";
    }

    private static String quoteIfNeeded(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (SPECIALS.indexOf(name.charAt(i)) >= 0) {
                return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return name;
    }
}
