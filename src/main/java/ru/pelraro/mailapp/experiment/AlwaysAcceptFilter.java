package ru.pelraro.mailapp.experiment;

/**
 * Filter of an experiment without conditions.
 */
class AlwaysAcceptFilter implements ExperimentFilter {

    @Override
    public boolean accept() {
        return true;
    }
}
