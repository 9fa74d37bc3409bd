/*
 * Resolves the /profile/has_custom_folders variable. With an account present, it reports whether
 * any cached folder is not a system folder; otherwise it returns the string "undefined". Only
 * folders already in the data manager's folders cache are checked, so an empty cache yields false.
 */
package ru.pelraro.mailapp.markdown.profile

import android.content.Context
import ru.pelraro.mailapp.markdown.variable.BooleanVariable
import ru.pelraro.mailapp.markdown.variable.StringVariable
import ru.pelraro.mailapp.markdown.variable.VariableValue
import ru.pelraro.mailbox.content.impl.CommonDataManager
import java.util.regex.Matcher

class HasCustomFoldersResolver(context: Context) : ContextResolver("/profile/has_custom_folders", context) {

    override fun resolve(matcher: Matcher): VariableValue {
        return if (account != null) {
            val dataManager = CommonDataManager.from(context)
            val cache = dataManager.cache
            val foldersCache = cache.foldersCache
            val folders = foldersCache.getAll()
            val hasCustomFolders = folders.any { !it.isSystem }
            return BooleanVariable(hasCustomFolders)
        } else {
            StringVariable(UNKNOWN)
        }
    }

    companion object {
        private const val UNKNOWN = "undefined"
    }
}
