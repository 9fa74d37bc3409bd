package ru.pelraro.util.log;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Стратегии фильтрации для {@link Log.ConstraintsMode}.
 */
final class FilteringStrategies {

    private FilteringStrategies() {
    }

    /** Констрейнты запоминаются, но записи не меняются. */
    static FilteringStrategy<Event> getNonModifyingFilteringStrategy() {
        return new ConstraintStrategy() {
            @Override
            public Event filter(Event item) {
                return item;
            }
        };
    }

    /** Сообщение проходит через все констрейнты по порядку. */
    static FilteringStrategy<Event> getFilterSensitiveDataStrategy() {
        return new ConstraintStrategy();
    }

    /** Сообщение, которое констрейнт изменил бы, считается утечкой и роняет вызов. */
    static FilteringStrategy<Event> getFatalSensitiveDataStrategy() {
        return new ConstraintStrategy() {
            @Override
            public Event filter(Event item) {
                Event filtered = super.filter(item);
                if (filtered.getMessage() != null && !filtered.getMessage().equals(item.getMessage())) {
                    throw new IllegalStateException("Sensitive data in log of " + item.getTag());
                }
                return filtered;
            }
        };
    }

    private static class ConstraintStrategy implements FilteringStrategy<Event> {

        private final List<Constraint> mConstraints = new CopyOnWriteArrayList<>();

        @Override
        public Event filter(Event item) {
            String message = item.getMessage();
            if (message == null) {
                return item;
            }
            for (Constraint constraint : mConstraints) {
                message = constraint.apply(message);
            }
            return item.withMessage(message);
        }

        @Override
        public void addConstraint(Constraint constraint) {
            mConstraints.add(constraint);
        }

        @Override
        public Collection<Constraint> getConstraints() {
            return Collections.unmodifiableList(mConstraints);
        }
    }
}
