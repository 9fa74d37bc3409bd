/*
 * Lets the tutorial presenter ask whether the tutorial was restored.
 */
package ru.pelraro.fragments.tutorial;

public interface TutorialHost {
    boolean isTutorialRestored();
}
