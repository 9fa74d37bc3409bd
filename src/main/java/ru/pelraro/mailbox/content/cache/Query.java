package ru.pelraro.mailbox.content.cache;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A cache query over fields F: selectors that must all match (and), any of which may match (or),
 * values to leave out (and-not) or to take in besides the given ones (or-not), an order, an offset
 * and a limit (0 for none).
 */
public interface Query<F> {

    Map<F, Set<IndexSelector<?>>> getAndParams();

    Map<F, Set<IndexSelector<?>>> getOrParams();

    Map<F, Set<Object>> getAndNotParams();

    Map<F, Set<Object>> getOrNotParams();

    Comparator<?> getOrderByParams();

    int getOffset();

    int getLimit();
}
