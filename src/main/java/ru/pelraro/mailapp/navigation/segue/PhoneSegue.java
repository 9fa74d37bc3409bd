package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;

/**
 * Phone numbers (tel:) open in the dialer.
 */
public class PhoneSegue extends SchemeSegue {
    public PhoneSegue(Context context) {
        super(context, "tel");
    }
}
