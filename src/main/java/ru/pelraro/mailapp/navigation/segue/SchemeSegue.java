package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;

import ru.pelraro.mailapp.navigation.handler.SchemeHandler;

/**
 * Links of one scheme open in the app that handles it.
 */
public class SchemeSegue extends Segue {
    public SchemeSegue(Context context, String scheme) {
        super(context, new SchemeHandler(context, scheme));
    }
}
