package ru.pelraro.config.translations;

import android.support.annotation.StringRes;
import android.widget.TextView;

import ru.pelraro.config.StringResourceProvider;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;

/**
 * Puts a string into a view through the configuration's strings storage, so a text the
 * configuration overrides is shown instead of the built-in one.
 */
public final class TranslationUtils {

    private TranslationUtils() {
    }

    public static void setText(TextView view, @StringRes int resId) {
        StringResourceProvider strings = StorageProviderImpl.from(view.getContext()).getStringsStorage();
        String text = strings.getString(resId);
        if (text != null) {
            view.setText(text);
        } else {
            view.setText(resId);
        }
    }
}
