package ru.pelraro.mailbox.content.impl;

import java.util.Set;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Reports the domain of an account's login when the app already has an account on that domain,
 * and "other" for any other domain, so analytics never get an arbitrary domain.
 */
public class UsedDomainsEvaluator implements AnalyticsEvaluator<MailboxProfile> {

    private final Set<String> mUsedDomains;

    public UsedDomainsEvaluator(Set<String> usedDomains) {
        mUsedDomains = usedDomains;
    }

    @Override
    public String evaluate(MailboxProfile profile) {
        String domain = Authenticator.getDomainFromLogin(profile == null ? null : profile.getLogin());
        if (!domain.isEmpty() && mUsedDomains != null && mUsedDomains.contains(domain)) {
            return domain;
        }
        return "other";
    }

    public boolean abort() {
        return false;
    }
}
