package ru.pelraro.mailbox.content.migration;

/**
 * The cleaners of the mailbox database by the version they apply from.
 */
public class CleanUpFactory extends AbstractCleanUpFactory {

    public CleanUpFactory() {
        addEntry(0, new BasicCleaner());
    }
}
