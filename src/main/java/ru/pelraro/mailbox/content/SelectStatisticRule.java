package ru.pelraro.mailbox.content;

import java.util.Collection;

/**
 * Selects from a source the items (tracking urls) to record for one ad action.
 */
public interface SelectStatisticRule<T, S> {

    Collection<T> apply(S source);
}
