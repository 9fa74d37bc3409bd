package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;

/**
 * Places (geo:) open in a maps app.
 */
public class MapSegue extends SchemeSegue {
    public MapSegue(Context context) {
        super(context, "geo");
    }
}
