/*
 * Maps a phone number to the phone table, where the number itself is the primary key and the
 * contact column holds the owning contact's id; Contact reads these rows back through its eager
 * phone collection.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A phone number of a contact; the number is the key.
 */
@DatabaseTable(tableName = Phone.TABLE_NAME)
public class Phone implements Serializable {

    private static final long serialVersionUID = 7318530265381913360L;

    public static final String TABLE_NAME = "phone";
    public static final String COL_NAME_NUMBER = "number";
    public static final String COL_NAME_CONTACT = "contact";

    /**
     * As the key, a number can have only one row in the table.
     */
    @DatabaseField(columnName = COL_NAME_NUMBER, id = true)
    private String mNumber;

    @DatabaseField(columnName = COL_NAME_CONTACT, foreign = true)
    private Contact mContact;

    public Phone() {
    }

    public Phone(String number, Contact contact) {
        mNumber = number;
        mContact = contact;
    }

    public String getNumber() {
        return mNumber;
    }

    public Contact getContact() {
        return mContact;
    }

    @Override
    public String toString() {
        return mNumber;
    }
}
