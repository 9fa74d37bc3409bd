package ru.pelraro.mailbox.content;

/**
 * Is told when content of the given content types changes.
 */
public interface ContentObserver {

    /**
     * Content types (as {@link MailContentProvider} reports them) this observer listens to.
     */
    String[] getContentTypes();

    void onContentChanged();
}
