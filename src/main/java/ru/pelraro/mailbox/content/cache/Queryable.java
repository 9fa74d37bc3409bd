package ru.pelraro.mailbox.content.cache;

import java.util.List;

/**
 * A store that answers {@link Query} objects over fields F.
 */
public interface Queryable<T, F> {

    List<T> query(Query<F> query);
}
