/*
 * Answers "/subscriptions/has_purchased" with the purchase flag of the SubscriptionInfo that
 * Locator finds.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailapp.subscription.SubscriptionInfo;
import ru.pelraro.utils.Locator;

public class SubscriptionResolver extends ContextResolver {

    public SubscriptionResolver(final Context context) {
        super("/subscriptions/has_purchased", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // SubscriptionInfo is looked up on each call rather than held in a field, so the result
        // follows the current subscription state.
        final SubscriptionInfo subInfo = Locator.from(getContext()).locate(SubscriptionInfo.class);
        return new BooleanVariable(subInfo.hasPurchased());
    }

}
