/*
 * Adds one GET flag, privacy_policy_accepted, to the user-edit parameters, and extends the
 * parent's equality and hash with it.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

public class PrivacyPolicyUserEditParams extends UserEditCommand.Params {

    private static final String ACCEPTED_PARAM = "privacy_policy_accepted";

    /**
     * Uses the default STRING parser, so the value is sent as "true" or "false".
     */
    @Param(httpMethod = HttpMethod.GET, paramName = ACCEPTED_PARAM)
    private final boolean mAccepted;

    /**
     * Package-private, so only classes in this package can create it.
     */
    PrivacyPolicyUserEditParams(MailboxContext context, boolean accepted) {
        super(context);
        mAccepted = accepted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PrivacyPolicyUserEditParams that = (PrivacyPolicyUserEditParams) o;

        return mAccepted == that.mAccepted;
    }

    /**
     * Adds 1 or 0 for the flag to the parent's hash, times 31.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mAccepted ? 1 : 0);
        return result;
    }
}
