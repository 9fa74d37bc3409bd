package ru.pelraro.mailbox.content;

/**
 * An entity known by an id of type ID; mergers and lists match items by it.
 */
public interface Identifier<ID> {
    ID getId();

    void setId(ID id);
}
