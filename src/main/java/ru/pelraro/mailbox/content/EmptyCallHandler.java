package ru.pelraro.mailbox.content;

/**
 * Call handler of events that expect no result from the data manager: it has nothing to be called
 * with.
 */
public class EmptyCallHandler {
}
