package ru.pelraro.mailbox.content;

/**
 * Creates an event for an owner and its parameters; used when an equal event is not already held.
 */
public interface EventCreator<T, P, E> {

    E create(T owner, P arg);
}
