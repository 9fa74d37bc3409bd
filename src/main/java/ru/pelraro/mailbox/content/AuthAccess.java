/*
 * Checks on each call whether the current account may still be used. A failed check becomes an
 * exception that carries that account, so a caller can act on the specific profile.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Access gate that passes while the context's account is in the account manager and not marked
 * unauthorized.
 */
@LogConfig(logLevel = Level.D, logTag = "AuthAccess")
public class AuthAccess extends ContextualAccess {

    private static final Log LOG = Log.getLog(AuthAccess.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public AuthAccess(Context context, MailboxContext mailboxContext) {
        super(null);
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    @Override
    public void checkAccess() throws AuthAccessException {
        // The profile is read on every check rather than at construction, so switching the
        // context's account changes what is checked. With no profile, a null login goes to the
        // validity test.
        MailboxProfile profile = mMailboxContext.getProfile();
        String login = profile == null ? null : profile.getLogin();
        if (!BaseMailboxContext.isValidProfile(mContext, login)) {
            LOG.d("Account " + login + " is not authorized");
            throw new AuthAccessException(profile);
        }
    }

    public static class AuthAccessException extends AccessibilityException {

        private static final long serialVersionUID = -4420195178723036461L;

        private final MailboxProfile mProfile;

        public AuthAccessException(MailboxProfile profile) {
            // With no profile, the message reads "Unauthorized: null", since string concatenation
            // prints null as text.
            super("Unauthorized: " + (profile == null ? null : profile.getLogin()));
            mProfile = profile;
        }

        /**
         * The account that must sign in again; null when there is no account.
         */
        public MailboxProfile getProfile() {
            return mProfile;
        }
    }
}
