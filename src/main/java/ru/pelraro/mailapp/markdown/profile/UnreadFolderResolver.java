/*
 * Answers "/folders/<id>/unread" with the unread message count of the folder that has that id.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class UnreadFolderResolver extends ContextResolver {

    public UnreadFolderResolver(final Context context) {
        super("/folders/(\\d+)/unread", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // The \d+ group guarantees digits, so "/folders/42/unread" gives 42. A digit run beyond
        // the long range makes parseLong throw.
        final long folderId = Long.parseLong(matcher.group(1));
        final MailBoxFolder folder = CommonDataManager
                .from(getContext()).getFolder(null, folderId);
        // An unknown id yields null, so CompositeResolver goes on to later resolvers.
        if (folder != null) {
            return new IntVariable(folder.getUnreadMessagesCount());
        }
        return null;
    }

}
