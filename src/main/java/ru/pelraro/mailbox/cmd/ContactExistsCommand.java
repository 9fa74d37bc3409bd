/*
 * Checks whether the email address held in the command's params belongs to any entry in the
 * device's system contacts. The result reports both whether the lookup was allowed and whether a
 * match was found. The command runs on the executor registered as "IPC". Without the READ_CONTACTS
 * permission it skips the lookup entirely.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

public class ContactExistsCommand extends Command<String, ContactExistsCommand.ContactCheckResult> {
    private Context context;

    public ContactExistsCommand(Context context, String requestId) {
        super(requestId);

        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors dependencies) {
        return dependencies.getSingleCommandExecutor("IPC");
    }

    @Override
    protected ContactCheckResult onExecute(CommandExecutors dependencies) {
        return checkContactExists(dependencies);
    }

    protected ContactCheckResult checkContactExists(CommandExecutors dependencies) {
        ContactCheckResult result;

        if (hasContactsPermission()) {
            List<Contact> contacts =
                    SystemContactsProviderHelper.getSystemContacts(context, true, false);
            boolean found = false;
            for (Contact contact : contacts) {
                // Matching uses exact String.equals on the email, so any difference in case or
                // spacing is a miss. Null params never match, and an empty contact list leaves
                // found false.
                if (getParams() != null && getParams().equals(contact.getEmail())) {
                    found = true;
                    break;
                }
            }

            result = new ContactCheckResult(false, found);
        } else {
            // A denial is reported as (true, false). Here contactFound is false because nothing
            // was searched, not because the address is absent.
            result = new ContactCheckResult(true, false);
        }
        return result;
    }

    protected boolean hasContactsPermission() {
        return Permission.READ_CONTACTS.isGranted(context);
    }

    public static class ContactCheckResult {
        private final boolean permissionDenied;
        private final boolean contactFound;

        public ContactCheckResult(boolean permissionDenied, boolean contactFound) {
            this.permissionDenied = permissionDenied;
            this.contactFound = contactFound;
        }

        public boolean getPermissionDenied() {
            return permissionDenied;
        }

        public boolean getContactFound() {
            return contactFound;
        }
    }
}
