/*
 * Answers "/folders/current_folder" with the current folder id as an int.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class CurrentFolderResolver extends ContextResolver {

    public CurrentFolderResolver(final Context context) {
        super("/folders/current_folder", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // The long id is narrowed by a cast, so an id above Integer.MAX_VALUE would wrap. The
        // matcher has no groups and is not read.
        return new IntVariable((int) currentFolderId(getContext()));
    }

    /**
     * Protected and non-final, so a subclass can override where the id comes from.
     */
    protected long currentFolderId(final Context context) {
        return CommonDataManager.from(context).getCurrentFolderId();
    }
}
