/*
 * Commons Collections predicate that accepts a MailboxProfile when the domain taken from its login
 * fully matches a pattern, and accepts every profile when the pattern is null.
 */
package ru.pelraro.mailapp;

import android.support.annotation.Nullable;

import java.util.regex.Pattern;

import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.content.ImapDomainMatchInfo;
import ru.pelraro.mailbox.content.MailboxProfile;

public class DomainPredicate implements Predicate {

    @Nullable
    private Pattern domainPattern;

    public DomainPredicate(@Nullable Pattern domainPattern) {
        this.domainPattern = domainPattern;
    }

    @Override
    public boolean evaluate(Object object) {
        // The cast is unchecked, so any argument that is not a MailboxProfile throws
        // ClassCastException.
        return matchesDomain((MailboxProfile) object);
    }

    public boolean matchesDomain(MailboxProfile profile) {
        // matches() needs the whole domain to match the pattern, not just a substring of it.
        return domainPattern == null
                || domainPattern.matcher(ImapDomainMatchInfo.getDomainFromLogin(profile.getLogin())).matches();
    }
}
