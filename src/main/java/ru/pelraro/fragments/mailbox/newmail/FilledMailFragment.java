package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.fragments.mailbox.BaseFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Base of the new mail screens that open already filled (a reply, a forward, a chosen smart
 * reply).
 */
public abstract class FilledMailFragment extends BaseFragment {

    private static final String SIGNATURE_SEPARATOR = "\n\n-- \n";

    /**
     * The plain body of a filled mail: the text, then the account's signature when it has one.
     */
    public static String createBodyPlain(Context context, String text, String login) {
        String signature = BaseSettingsActivity.getDefaultSignature(context, login);
        if (TextUtils.isEmpty(signature)) {
            return text;
        }
        return text + SIGNATURE_SEPARATOR + signature;
    }
}
