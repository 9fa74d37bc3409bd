package ru.pelraro.util.log;

import java.util.Collection;

/**
 * Стратегия, которая пропускает запись лога через набор констрейнтов.
 */
public interface FilteringStrategy<T> {

    T filter(T item);

    void addConstraint(Constraint constraint);

    Collection<Constraint> getConstraints();

    /**
     * Правило, скрывающее чувствительные данные в строке.
     */
    interface Constraint {
        String apply(String source);
    }
}
