package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.EmailAddress;

/**
 * Name and address of the sender a mail footer card is about.
 */
public class MailInfo {

    private final String mName;
    private final String mEmail;

    private MailInfo(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public static MailInfo fromMeta(MetaContact contact) {
        return new MailInfo(contact.getName(), contact.getEmail());
    }

    /**
     * From a sender field such as "Ann &lt;ann@y.ru&gt;"; without a display name the address is
     * the name too.
     */
    public static MailInfo fromToken(String token) {
        EmailAddress[] addresses = AddressParser.parse(token);
        if (addresses.length == 0) {
            return new MailInfo(token, token);
        }
        String email = addresses[0].getAddress();
        String name = addresses[0].getName();
        return new MailInfo(TextUtils.isEmpty(name) ? email : name, email);
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }
}
