package ru.pelraro.mailbox.cmd;

/**
 * An item with a flagged state, plus the name of the field that stores that state.
 */
public interface Flaggable {
    boolean isFlagged();

    void setFlagged(boolean flagged);

    String getFlagMarkableFieldName();

}
