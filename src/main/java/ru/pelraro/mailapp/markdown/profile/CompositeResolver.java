/*
 * Resolves a variable path by asking a fixed list of resolvers in turn and returning the first
 * non-null value. The constructor fetches one account-manager wrapper and passes it to the
 * resolvers that read per-account user data.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class CompositeResolver implements Resolver {

    private final Resolver[] resolvers;

    /**
     * Array order is the lookup priority. Pattern resolvers use find(), so an earlier pattern can
     * claim a path that a later one also matches. For example,
     * "/profile/verified_phone_operator_code" is answered by VerifiedPhoneOperatorResolver before
     * VerifiedPhoneResolver, whose pattern that path contains.
     */
    public CompositeResolver(final Context context) {
        final AccountManagerWrapper authData = Authenticator.getAccountManagerWrapper(context);
        this.resolvers = new Resolver[]{
                new UnreadFolderResolver(context),
                new SubscriptionResolver(context),
                new FlavorResolver(context),
                new PermissionResolver(context),
                new ThreadsEnabledResolver(context),
                new CurrentFolderResolver(context),
                new DaysRegisteredResolver(context),
                new VerifiedPhoneOperatorResolver(context),
                new MetathreadsEnabledResolver(context),
                new HasAnyPhoneResolver(context, authData),
                new HasVerifiedPhoneResolver(context, authData),
                new VerifiedPhoneResolver(context, authData),
                new DomainResolver(context),
                new ContextVariableResolver(context),
                new AccountVariableResolver(context, authData),
        };
    }

    @Nullable
    @Override
    public VariableValue resolve(final String varOptions) {
        // A resolver that matches but returns null does not end the search, so later resolvers
        // still see the path; null comes back only when none yields a value.
        for (final Resolver resolver : resolvers) {
            final VariableValue resolvedValue = resolver.resolve(varOptions);
            if (resolvedValue != null) {
                return resolvedValue;
            }
        }
        return null;
    }
}
