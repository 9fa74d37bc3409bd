/*
 * Entry points for editing threads, each returning an editor for one thread, a list of threads, or
 * thread ids within a folder.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.content.impl.ThreadManagerImpl;

/**
 * Edits whole threads, given by id or by representation.
 */
public interface ThreadManager {

    Editor<? extends Editor<?>> edit(String id, long srcFolder);

    Editor<? extends Editor<?>> edit(MailThreadRepresentation thread);

    Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads);

    Editor<? extends Editor<?>> edit(List<String> threadIds, long folderId);

    /**
     * Only this overload returns the concrete editor type.
     */
    ThreadManagerImpl.ThreadEditor edit(String[] threadIds);
}
