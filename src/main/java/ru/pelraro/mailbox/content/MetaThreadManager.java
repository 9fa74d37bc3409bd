/*
 * Declares the operations on meta-threads. Locating them for a list of mail items and fetching
 * them both return CommandFuture results. They can also be read synchronously from a cache, by
 * account and id or all at once, and one or several can be edited through an Editor.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandFuture;

public interface MetaThreadManager {

    String[] getContentTypes();

    @NonNull
    <T extends MailItem<?>> CommandFuture<Object> locateMetaThreads(@NonNull List<T> items);

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull MetaThread metaThread);

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull List<MetaThread> metaThreads);

    @Nullable
    MetaThread getMetaThreadFromCache(@NonNull String account, long id);

    @NonNull
    List<MetaThread> getMetaThreadsFromCache();

    @NonNull
    CommandFuture<List<MetaThread>> getMetaThreads();
}
