package ru.pelraro.mailbox.content;

/**
 * Content that observers watch for changes of their content types until released.
 */
public interface ObservableContent {

    void observe(ContentObserver observer);

    void release(ContentObserver observer);
}
