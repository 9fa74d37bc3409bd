/*
 * Maps an address book contact to the contact table through ORMLite and keeps the searchable word
 * columns derived from the email and the display name. The setters for email and name recompute
 * those columns, so every path that changes them, the three-argument constructor included, leaves
 * them in step. Phones live in their own table and are read back through an eager foreign
 * collection. equals and hashCode use the id, email, name and connect data, so one contact reached
 * by two addresses gives two unequal objects.
 */
package ru.pelraro.mailbox.content.contact;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * An address book contact. The *_words columns hold the lower-cased words of the email and the
 * name framed by spaces, so a LIKE '% word%' finds a contact by the start of any word. The
 * connect data is the address or phone number the contact is reached by in a chooser; it and the
 * selection are not stored.
 */
@DatabaseTable(tableName = Contact.TABLE_NAME)
public class Contact implements BaseColumns, Serializable {

    private static final long serialVersionUID = -5049717062587330372L;

    public static final String TABLE_NAME = "contact";
    public static final String COL_NAME_EMAIL = "email";
    public static final String COL_NAME_DISPLAY_NAME = "display_name";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_EMAIL_WORDS = "email_words";
    public static final String COL_NAME_NAME_WORDS = "name_words";
    public static final String COL_NAME_PHONES = "phones";

    /**
     * The database assigns the id on insert; allowGeneratedIdInsert also lets a row keep an id
     * already set through setId.
     */
    @DatabaseField(columnName = _ID, generatedId = true, allowGeneratedIdInsert = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_EMAIL)
    private String mEmail;

    @DatabaseField(columnName = COL_NAME_DISPLAY_NAME)
    private String mDisplayName;

    @DatabaseField(columnName = COL_NAME_ACCOUNT)
    private String mAccount;

    @DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
    private String mEmailWords;

    @DatabaseField(columnName = COL_NAME_NAME_WORDS)
    private String mNameWords;

    /**
     * Loaded together with the contact whenever it is read. It starts as an empty list so a new
     * contact's getPhones is not null, though setPhones accepts any collection.
     */
    @ForeignCollectionField(columnName = COL_NAME_PHONES, eager = true)
    private Collection<Phone> mPhones = new ArrayList<>();

    private String mConnectData;

    private boolean mSelected;

    public Contact() {
    }

    /**
     * Account is assigned directly, while email and name go through their setters so the word
     * columns get filled too.
     */
    public Contact(String email, String displayName, String account) {
        mAccount = account;
        setEmail(email);
        setDisplayName(displayName);
    }

    /**
     * " john.doe@mail.ru john doe mail ru ": the whole address, then its parts.
     */
    public static String getEmailWords(String email) {
        // A null or empty email leaves the column null rather than blank.
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        // Lower-casing uses the device locale, so the words can differ between locales.
        String lower = email.trim().toLowerCase(Locale.getDefault());
        return " " + lower + " " + TextUtils.join(" ", splitWords(lower, "[^\\p{L}\\p{N}]+")) + " ";
    }

    /**
     * " john doe " for "John  Doe".
     */
    public static String getNameWords(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.getDefault());
        // Only whitespace splits a name, so "Mary-Ann O'Neil" gives " mary-ann o'neil ".
        return " " + TextUtils.join(" ", splitWords(lower, "\\s+")) + " ";
    }

    /**
     * split yields an empty first element when the text starts with a separator, e.g. "-ab" split
     * on non-letters gives "" and "ab"; those empties are dropped here.
     */
    private static Collection<String> splitWords(String text, String separators) {
        Collection<String> words = new ArrayList<>();
        for (String word : text.split(separators)) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Always change the email through this setter: writing mEmail alone would leave mEmailWords
     * matching the old address.
     */
    public void setEmail(String email) {
        mEmail = email;
        mEmailWords = getEmailWords(email);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
        mNameWords = getNameWords(displayName);
    }

    public String getAccount() {
        return mAccount;
    }

    public Collection<Phone> getPhones() {
        return mPhones;
    }

    public void setPhones(Collection<Phone> phones) {
        mPhones = phones;
    }

    public String getConnectData() {
        return mConnectData;
    }

    public void setConnectData(String connectData) {
        mConnectData = connectData;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * The same contact reached the same way; the selection does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Contact that = (Contact) o;
        // Account and phones do not count either.
        return mId == that.mId
                && TextUtils.equals(mEmail, that.mEmail)
                && TextUtils.equals(mDisplayName, that.mDisplayName)
                && TextUtils.equals(mConnectData, that.mConnectData);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, folding the 64-bit id into 32 bits by xoring
        // its two halves.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mEmail != null ? mEmail.hashCode() : 0);
        result = 31 * result + (mDisplayName != null ? mDisplayName.hashCode() : 0);
        result = 31 * result + (mConnectData != null ? mConnectData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Contact{id=" + mId + ", name='" + mDisplayName + "', data='" + mConnectData + "'}";
    }
}
