/*
 * Turns a JSON contact description into optional contact fields (phone, about text, fax, address,
 * URL, name and email), which plain getters read after parse(). Text that is not valid JSON is
 * logged at debug level and yields an instance whose fields are all null. Otherwise each field is
 * read from its JSON key and passed through limitString, and the email loses a leading "mailto:".
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.JsonUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailFooter", logLevel = Level.D)
public class MetaContact {

    private static final Log LOG = Log.getLog(MetaContact.class);

    private static final String EMAIL_HEADER = "mailto:";

    @Nullable
    private String mPhone;
    @Nullable
    private String mAbout;
    @Nullable
    private String mFax;
    @Nullable
    private String mAddress;
    @Nullable
    private String mUrl;
    @Nullable
    private String mName;
    @Nullable
    private String mEmail;

    public static MetaContact parse(String metaContactText) {
        MetaContact metaContact = new MetaContact();
        JSONObject metaContactObject;
        try {
            metaContactObject = new JSONObject(metaContactText);
        } catch (JSONException e) {
            LOG.d("error, when parsing contact", e);
            return metaContact;
        }

        //we limit all fields to 100 symbols
        metaContact.mPhone = limitString(JsonUtils.getString(metaContactObject, "telephone", ""));
        metaContact.mAbout = limitString(JsonUtils.getString(metaContactObject, "about", ""));
        metaContact.mFax = limitString(JsonUtils.getString(metaContactObject, "faxNumber", ""));
        metaContact.mAddress = limitString(JsonUtils.getString(metaContactObject, "address", ""));
        metaContact.mUrl = limitString(JsonUtils.getString(metaContactObject, "url", ""));
        metaContact.mName = limitString(JsonUtils.getString(metaContactObject, "name", ""));
        metaContact.mEmail = limitString(JsonUtils.getString(metaContactObject, "email", ""));
        if (metaContact.mEmail.startsWith(EMAIL_HEADER)) {
            metaContact.mEmail = metaContact.mEmail.substring(EMAIL_HEADER.length(),
                    metaContact.mEmail.length());
        }
        return metaContact;
    }

    @Nullable
    public String getPhone() {
        return mPhone;
    }

    @Nullable
    public String getAbout() {
        return mAbout;
    }

    @Nullable
    public String getFax() {
        return mFax;
    }

    @Nullable
    public String getAddress() {
        return mAddress;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    /**
     * Strings shorter than 100 characters are returned unchanged. Anything of 100 or more becomes
     * its first 100 characters plus "...", so a 150-character value comes back as 103 characters,
     * and one of exactly 100 gains the suffix with nothing cut.
     */
    private static String limitString(String parsedString) {
        if (parsedString.length() < 100) {
            return parsedString;
        } else {
            return parsedString.substring(0, 100) + "...";
        }
    }

}
