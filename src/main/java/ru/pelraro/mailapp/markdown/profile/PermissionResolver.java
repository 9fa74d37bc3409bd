/*
 * Maps "/has_permission/<name>" paths to Permission values and answers with whether that
 * permission is granted. permissionToPath builds the same paths in the other direction.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.Permission;

public class PermissionResolver extends ContextResolver {

    public PermissionResolver(final Context context) {
        // The alternation limits group 1 to three names, and toPermission handles each of them.
        super("/has_permission/(storage|contacts|fingerprint)", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(Matcher matcher) {
        // Group 1 is the captured name; for example, "/has_permission/contacts" gives "contacts",
        // which maps to READ_CONTACTS.
        final String nameString = matcher.group(1);
        final Permission permission = toPermission(nameString);
        return new BooleanVariable(permission.isGranted(getContext()));
    }

    private Permission toPermission(String nameString) {
        switch (nameString) {
            case "storage": return Permission.WRITE_EXTERNAL_STORAGE;
            case "contacts": return Permission.READ_CONTACTS;
            case "fingerprint": return Permission.USE_FINGERPRINT;
            default: throw new IllegalArgumentException("wrong perm" + nameString);
        }
    }

    /**
     * Must stay in step with the constructor pattern and toPermission, so that a path built here
     * resolves back to the same permission. A Permission without a case throws
     * IllegalStateException.
     */
    public static String permissionToPath(final Permission permission) {
        switch (permission) {
            case READ_CONTACTS: return "/has_permission/contacts";
            case WRITE_EXTERNAL_STORAGE: return  "/has_permission/storage";
            case USE_FINGERPRINT: return  "/has_permission/fingerprint";
            default: throw new IllegalStateException("wring perm" + permission);
        }
    }

}
