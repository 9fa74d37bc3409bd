/*
 * Builds a list of the device's system contacts on the IPC executor. It checks the permission
 * first, then walks what SystemContactsProviderHelper returns. Contacts without an e-mail are
 * dropped unless asked for, and the walk stops at the limit. Params set the filter, the limit and
 * whether phones are read, and compare by value.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

/**
 * Reads the phone's contacts (with their e-mail addresses, and phones when asked). Without the
 * contacts permission the list is empty.
 */
public class GetContactsCmd extends Command<GetContactsCmd.Params, List<Contact>> {

    private final Context mContext;

    /**
     * Keeps the application context rather than the caller's.
     */
    public GetContactsCmd(Context context, Params params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected List<Contact> onExecute(CommandExecutors executors) {
        List<Contact> result = new ArrayList<>();
        // A missing permission gives an empty list, not null.
        if (!Permission.READ_CONTACTS.isGranted(mContext)) {
            return result;
        }
        Params params = getParams();
        for (Contact contact : SystemContactsProviderHelper.getSystemContacts(mContext, true, params.isWithPhones())) {
            // TextUtils.isEmpty treats null and "" alike, so both count as having no e-mail
            // address.
            if (!params.isIncludeWithoutEmail() && TextUtils.isEmpty(contact.getEmail())) {
                continue;
            }
            result.add(contact);
            // The limit counts kept contacts, not scanned ones. With a limit of 3 and two leading
            // contacts lacking an e-mail, the scan goes on until three with an e-mail are kept. A
            // limit of 0 or less never stops early.
            if (params.getLimit() > 0 && result.size() == params.getLimit()) {
                break;
            }
        }
        return result;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }

    public static class Params {
        private final int mLimit;
        private final boolean mIncludeWithoutEmail;
        private final boolean mWithPhones;

        /**
         * @param limit               the most contacts to return; 0 for all
         * @param includeWithoutEmail whether contacts with no e-mail address are returned too
         * @param withPhones          whether the phone numbers are read as well
         */
        public Params(int limit, boolean includeWithoutEmail, boolean withPhones) {
            mLimit = limit;
            mIncludeWithoutEmail = includeWithoutEmail;
            mWithPhones = withPhones;
        }

        public int getLimit() {
            return mLimit;
        }

        public boolean isIncludeWithoutEmail() {
            return mIncludeWithoutEmail;
        }

        public boolean isWithPhones() {
            return mWithPhones;
        }

        /**
         * Params are equal when all three fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            Params params = (Params) o;
            return mLimit == params.mLimit && mIncludeWithoutEmail == params.mIncludeWithoutEmail
                    && mWithPhones == params.mWithPhones;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields. For example, limit 10, include true and phones false
            // give 31 * (310 + 1) + 0 = 9641.
            return 31 * (31 * mLimit + (mIncludeWithoutEmail ? 1 : 0)) + (mWithPhones ? 1 : 0);
        }
    }
}
