package ru.pelraro.mailapp.markdown.entity;

/**
 * Thrown when an entity cannot be turned into display text.
 */
public class PrepareEntityException extends Exception {

    public PrepareEntityException(String message) {
        super(message);
    }
}
