/*
 * Acts as a factory of UserEditCommand objects for one account. Each method pairs the stored
 * Context with a fresh Params subclass built on the stored MailboxContext. NameParams sends the
 * first and last name as two POST fields, and PrivacyPolicyUserEditParams carries the acceptance.
 * FlagParams sends one boolean under a name chosen by its caller, as a one-entry map read through
 * getFlag. Nothing is executed here; the caller runs the command it gets back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Makes the user edit requests of one account: its name, the privacy policy acceptance, the denial
 * of personal data processing and the consent to newsletters.
 */
public class PrivacyPolicyCommand {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public PrivacyPolicyCommand(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    /**
     * Either name may be null; NameParams compares and hashes both names null-safely.
     */
    public UserEditCommand withName(String firstName, String lastName) {
        return new UserEditCommand(mContext, new NameParams(mMailboxContext, firstName, lastName));
    }

    public UserEditCommand setAccepted(boolean accepted) {
        return new UserEditCommand(mContext, new PrivacyPolicyUserEditParams(mMailboxContext, accepted));
    }

    public UserEditCommand denyPersonalDataProcessing(boolean deny) {
        // Both flag methods use FlagParams and differ only in the key:
        // "personal_data_processing_denied" here and "newsletters_agreed" in the method below.
        return new UserEditCommand(mContext, new FlagParams(mMailboxContext, "personal_data_processing_denied", deny));
    }

    public UserEditCommand agreeReceiveNewsletters(boolean agree) {
        return new UserEditCommand(mContext, new FlagParams(mMailboxContext, "newsletters_agreed", agree));
    }

    static class NameParams extends UserEditCommand.Params {

        @Param(httpMethod = HttpMethod.POST, paramName = "first_name")
        private final String mFirstName;
        @Param(httpMethod = HttpMethod.POST, paramName = "last_name")
        private final String mLastName;

        NameParams(MailboxContext context, String firstName, String lastName) {
            super(context);
            mFirstName = firstName;
            mLastName = lastName;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            NameParams that = (NameParams) o;
            // The names are compared null-safely, so two params with no first name are equal on
            // that field.
            return (mFirstName == null ? that.mFirstName == null : mFirstName.equals(that.mFirstName))
                    && (mLastName == null ? that.mLastName == null : mLastName.equals(that.mLastName));
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (mFirstName == null ? 0 : mFirstName.hashCode());
            return 31 * result + (mLastName == null ? 0 : mLastName.hashCode());
        }
    }

    /**
     * One yes/no choice of the user, sent under its name.
     */
    static class FlagParams extends UserEditCommand.Params {

        /**
         * Serves as the key of the map that getFlag returns. It must not be null, because equals
         * and hashCode call methods on it.
         */
        private final String mName;
        @Param(httpMethod = HttpMethod.POST, type = Param.Type.COMPLEX_OBJECT, useGetter = true, getter = "getFlag")
        private final Object mFlag = null;
        private final boolean mValue;

        FlagParams(MailboxContext context, String name, boolean value) {
            super(context);
            mName = name;
            mValue = value;
        }

        /**
         * Worked case: agreeReceiveNewsletters(true) gives the map {newsletters_agreed=true},
         * which the COMPLEX_OBJECT param takes in place of the null field.
         */
        java.util.Map<String, Boolean> getFlag() {
            return java.util.Collections.singletonMap(mName, mValue);
        }

        @Override
        public boolean equals(Object o) {
            // The cast assumes super.equals has already rejected objects of any other class.
            return super.equals(o) && mName.equals(((FlagParams) o).mName) && mValue == ((FlagParams) o).mValue;
        }

        @Override
        public int hashCode() {
            // The boolean counts as 1 or 0, so params that differ only in the value hash
            // differently.
            return 31 * (31 * super.hashCode() + mName.hashCode()) + (mValue ? 1 : 0);
        }
    }
}
