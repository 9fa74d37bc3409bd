package ru.pelraro.mailapp.markdown.entity;

/**
 * A piece of markdown that is turned into display text before it is shown.
 */
public interface Entity {

    String prepare() throws PrepareEntityException;
}
