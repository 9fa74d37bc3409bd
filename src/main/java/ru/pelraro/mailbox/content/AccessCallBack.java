package ru.pelraro.mailbox.content;

/**
 * Told how a denied access was resolved: access granted after all, or given up.
 */
public interface AccessCallBack {

    void onAccessed();

    void onCancelled();
}
