/*
 * Sets out how entities of type T are loaded for a folder id: refresh reloads, getMore pages
 * further, and getFromCache reads stored data. Each returns a loader that is set up by chained
 * builder calls and started by load(). EntityLoader adds a count of the entities.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

public interface EntityManager<T, ID> {
    EntityLoader<Void, ?> refresh(ID folderId);

    BaseEntityLoader<Void, ?> getMore(ID folderId, int limit);

    BaseEntityLoader<CommandFuture<List<T>>, ?> getFromCache(ID folderId) throws AccessibilityException;

    String[] getContentTypes();

    /**
     * The self-referencing type parameter lets each chained setter return the concrete loader
     * type.
     */
    interface EntityLoader<R, T extends EntityLoader<R, ?>> extends BaseEntityLoader<R, T> {
        int countOf() throws AccessibilityException;
    }

    /**
     * R is what load() returns: Void for refresh and getMore, and a future list for cache reads.
     */
    interface BaseEntityLoader<R, T extends BaseEntityLoader<R, ?>> extends ActionBuilder<T> {
        T requestInitiator(RequestInitiator initiator);

        T withCompleteCallback(DataManager.Callback<DataManager.HeaderEventListener> mEventListener);

        T resetNewEmailsCounter(boolean needResetNewEmailsCounter);

        RequestInitiator getRequestInitiator();

        T limit(int limit);

        R load() throws AccessibilityException;
    }
}
