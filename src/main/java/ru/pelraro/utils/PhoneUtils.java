package ru.pelraro.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

public class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Digits only, with a leading '+' kept: "+7 (916) 123-45-67" gives "+79161234567"; null gives
     * "".
     */
    public static String normalize(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("[^0-9]", "");
        return phone.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * The form the server takes: digits only.
     */
    public static String toRequestFormat(String phone) {
        return normalize(phone).replace("+", "");
    }

    /**
     * The phone formatted for display in the device's country; "" for an empty phone.
     */
    public static String formatPhone(String phone) {
        String normalized = normalize(phone);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(normalized, Locale.getDefault().getCountry());
        return formatted == null ? normalized : formatted;
    }
}
