package ru.pelraro.mailapp.experiment;

/**
 * Accepts only when every filter accepts; stops at the first that does not.
 */
class AllOfFilter implements ExperimentFilter {

    private final ExperimentFilter[] filters;

    public AllOfFilter(ExperimentFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept() {
        for (ExperimentFilter filter : filters) {
            if (!filter.accept()) {
                return false;
            }
        }
        return true;
    }
}
