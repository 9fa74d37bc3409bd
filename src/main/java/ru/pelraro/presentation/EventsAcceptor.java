package ru.pelraro.presentation;

/**
 * Receives the user events of a plate; rules count them.
 */
public interface EventsAcceptor {

    void accept(Event event);

    enum Event {
        LAUNCH, IMPRESSION, ACTION, POSTPONED, ABANDONED
    }
}
