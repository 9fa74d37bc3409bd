/*
 * Edit field for a phone number that counts the digits after every text change and tells its
 * listener only when the count moves into or out of 10 to 15. getPhoneNumber and maskPhone use the
 * same digit filter, digitsOf, to read the number and to hide all but its last two digits.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;

/**
 * Phone number field: tells its listener when the number of digits enters or leaves the valid
 * range of a full international number (10 to 15 digits).
 */
public class PhoneEditor extends AppCompatEditText {

    static final int MIN_DIGITS = 10;
    static final int MAX_DIGITS = 15;
    private static final int VISIBLE_TAIL = 2;

    private PhoneTextLengthChanged mListener;
    /**
     * Starts false, so an empty field reports nothing and the first report is true when the tenth
     * digit arrives; a listener set later hears only later changes.
     */
    private boolean mValid;

    public PhoneEditor(Context context) {
        super(context);
        // Each constructor installs the watcher, so validity tracking starts whichever constructor
        // the inflater uses.
        init();
    }

    public PhoneEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValidity();
            }
        });
    }

    public void setPhoneTextLengthChangedListener(PhoneTextLengthChanged listener) {
        mListener = listener;
    }

    /**
     * The entered number as digits only, with the leading '+' kept if typed.
     */
    public String getPhoneNumber() {
        // Trimming first lets a '+' after leading spaces still count; String.valueOf turns a null
        // text into "null", which has no digits, so the result is then empty.
        String text = String.valueOf(getText()).trim();
        String digits = digitsOf(text);
        return text.startsWith("+") ? "+" + digits : digits;
    }

    private void updateValidity() {
        int count = digitsOf(String.valueOf(getText())).length();
        // For example, "+7 916 123-45-67" has 11 digits and is valid; a 16th digit makes it
        // invalid again.
        boolean valid = count >= MIN_DIGITS && count <= MAX_DIGITS;
        // Only changes are reported.
        if (valid != mValid) {
            mValid = valid;
            if (mListener != null) {
                mListener.onPhoneValidationChanged(valid);
            }
        }
    }

    /**
     * Replaces with the mask each digit from the given offset on, except the last two, keeping
     * the other characters: ("+7 916 123-45-67", 0, '*') gives "+* *** ***-**-67".
     */
    public static String maskPhone(String phone, int offset, char mask) {
        if (phone == null) {
            return "";
        }
        int digits = digitsOf(phone).length();
        StringBuilder result = new StringBuilder(phone.length());
        int digitIndex = 0;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c)) {
                // offset is compared with the character index, not the digit index: offset 3 on
                // "+7 916 123-45-67" keeps the 7 and gives "+7 *** ***-**-67".
                boolean masked = i >= offset && digitIndex < digits - VISIBLE_TAIL;
                result.append(masked ? mask : c);
                digitIndex++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isDigit also accepts non-ASCII Unicode digits, so these count toward
            // validity and are kept.
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }
}
