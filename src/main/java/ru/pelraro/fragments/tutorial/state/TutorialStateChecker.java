/*
 * Reports whether a state is available, after which the presenter may hide the edit-mode tutorial.
 */
package ru.pelraro.fragments.tutorial.state;

public interface TutorialStateChecker {

    boolean isStateAvailable();
}
