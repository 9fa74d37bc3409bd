package ru.pelraro.util.log;

/**
 * Фабрика констрейнтов для {@link Log#addConstraint(FilteringStrategy.Constraint)}.
 */
public final class Constraints {

    private Constraints() {
    }

    /**
     * Значение может попасть в лог только в первой из заданных форм: каждое его вхождение
     * заменяется этой формой.
     */
    public static FilteringStrategy.Constraint newFormatViolationConstraint(final String value, final Formats.ParamFormat... formats) {
        final String allowed = formats[0].getFormattedMsg(value);
        return new FilteringStrategy.Constraint() {
            @Override
            public String apply(String source) {
                if (value == null || value.isEmpty() || allowed.contains(value)) {
                    return source;
                }
                return source.replace(value, allowed);
            }
        };
    }
}
