package ru.pelraro.mailbox.content;

/**
 * A failed request as shown to the user: a message resource, an analytics name and a kind.
 */
public interface RequestError {

    int getResId();

    String getName();

    Type getType();

    enum Type {
        BASE,
        ATTEMPTS_EXCEEDED
    }
}
