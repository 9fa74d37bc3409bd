package ru.pelraro.mailapp.experiment;

/**
 * Decides whether experiments may run at all, before any filter is asked.
 */
public interface Gate {

    boolean isOpen();
}
