package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.analytics.AnalyticsEvaluator;

/**
 * Evaluators that name the error a command ended with, for analytics.
 */
public class ErrorEvaluators {

    /**
     * Names an error by its class: the label of the first mapping whose class the error is an
     * instance of; an error no mapping knows is named by its simple class name, null by "null".
     */
    public static class ClassEvaluator implements AnalyticsEvaluator<Object> {

        private final Mapping[] mMappings;

        public ClassEvaluator(Mapping[] mappings) {
            mMappings = mappings;
        }

        @Override
        public String evaluate(Object value) {
            if (value == null) {
                return "null";
            }
            for (Mapping mapping : mMappings) {
                if (mapping.mClass.isInstance(value)) {
                    return mapping.mLabel;
                }
            }
            return value.getClass().getSimpleName();
        }

        /**
         * One error class and the label it is reported under.
         */
        public static class Mapping {
            private final Class<?> mClass;
            private final String mLabel;

            public Mapping(Class<?> clazz, String label) {
                mClass = clazz;
                mLabel = label;
            }
        }
    }
}
