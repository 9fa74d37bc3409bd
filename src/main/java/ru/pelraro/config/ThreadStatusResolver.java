/*
 * Picks a meta-thread status for an email address from its domain, using three regex patterns. The
 * domain is the text after a single "@", trimmed. The patterns are tried in a fixed order and must
 * match the whole domain. An address without a usable domain gets the configured default.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Configuration;

public class ThreadStatusResolver {
    private final Pattern enabledPattern;
    private final Pattern disabledPattern;
    private final Pattern uiFlagPattern;
    private final Configuration.MetaThreadStatus defaultStatus;

    public ThreadStatusResolver(@NonNull Pattern enabledPattern,
                                @NonNull Pattern disabledPattern,
                                @NonNull Pattern uiFlagPattern,
                                Configuration.MetaThreadStatus defaultStatus) {

        this.enabledPattern = enabledPattern;
        this.disabledPattern = disabledPattern;
        this.uiFlagPattern = uiFlagPattern;
        this.defaultStatus = defaultStatus;
    }

    public Configuration.MetaThreadStatus resolveStatus(@NonNull String email) {
        Configuration.MetaThreadStatus status = defaultStatus;
        String domain = extractDomain(email);
        if (!TextUtils.isEmpty(domain)) {
            // The order sets priority: a domain that matches both the enabled and the disabled
            // pattern gets FORCE_ENABLED.
            if (enabledPattern.matcher(domain).matches()) {
                status = Configuration.MetaThreadStatus.FORCE_ENABLED;
            } else if (uiFlagPattern.matcher(domain).matches()) {
                status = Configuration.MetaThreadStatus.USE_UI_FLAG;
            } else if (disabledPattern.matcher(domain).matches()) {
                status = Configuration.MetaThreadStatus.FORCE_DISABLED;
            }
        }

        return status;
    }

    @Nullable
    private String extractDomain(@NonNull String email) {
        String domain = null;
        // Example: "user@host" yields two pieces and the domain "host". "a@b@c" yields three
        // pieces, and "user@" yields one because split drops trailing empty strings, so both fall
        // back to the default.
        String[] pieces = email.split("@");
        if (pieces.length == 2) {
            domain = pieces[1].trim();
        }
        return domain;
    }
}
