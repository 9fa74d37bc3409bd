package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;

import ru.pelraro.mailapp.navigation.handler.MailtoHandler;

/**
 * mailto: and web compose links open the compose screen.
 */
public class ComposeSegue extends Segue {
    public ComposeSegue(Context context) {
        super(context, new MailtoHandler(context));
    }
}
