package ru.pelraro.mailbox.content;

/**
 * A resource variant; the weight ranks how specific its qualifiers are.
 */
public interface ResEntry {

    int getWeight();
}
