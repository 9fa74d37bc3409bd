/*
 * Lists the mail-item fields a cache can index; each constant carries a column-like name that
 * getFieldName returns, while the constant itself is what query maps and index maps key on.
 */
package ru.pelraro.mailbox.content.cache;

/**
 * The indexed fields of cached mail items (messages and thread representations).
 */
public enum CacheIndexField implements IndexField<Object, Object> {
    ACCOUNT("account"),
    SUBJECT("subject"),
    SNIPPET("snippet"),
    FROM("from"),
    TO("to"),
    FOLDER("folder_id"),
    THREAD("thread_id"),
    IS_NEW("is_new"),
    IS_MARKED("is_marked"),
    HAS_ATTACH("has_attach"),
    BODY("body"),
    DATE("date"),
    TRANSACTION_CATEGORY("transaction_category");

    private final String mFieldName;

    CacheIndexField(String fieldName) {
        mFieldName = fieldName;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }
}
