package ru.pelraro.mailapp.experiment;

/**
 * Decides whether an experiment runs its action for the current user.
 */
public interface ExperimentFilter {

    boolean accept();
}
