/*
 * Resolves the /profile/has_enabled_filters variable from the account's "account_has_filters" user
 * data. A stored value becomes a boolean where only "true" in any letter case gives true, so "yes"
 * yields false. With no account, or a null or empty value, the result is the string "undefined".
 */
package ru.pelraro.mailapp.markdown.profile

import android.content.Context
import ru.pelraro.auth.AccountManagerWrapper
import ru.pelraro.mailapp.markdown.variable.BooleanVariable
import ru.pelraro.mailapp.markdown.variable.StringVariable
import ru.pelraro.mailapp.markdown.variable.VariableValue
import java.util.regex.Matcher

class HasEnabledFiltersResolver(context: Context, private val accountManager: AccountManagerWrapper)
    : ContextResolver("/profile/has_enabled_filters", context) {

    override fun resolve(matcher: Matcher): VariableValue {
        account?.let {
            val hasFilter = accountManager.getUserData(it, "account_has_filters")
            if (!hasFilter.isNullOrEmpty()) {
                return BooleanVariable(hasFilter.toBoolean())
            }
        }
        return StringVariable(UNKNOWN)
    }

    companion object {
        private const val UNKNOWN = "undefined"
    }
}
