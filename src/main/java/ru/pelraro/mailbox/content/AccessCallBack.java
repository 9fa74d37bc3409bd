package ru.pelraro.mailbox.content;

/**
 * Told of a denied access and how it was resolved: access granted after all, or given up. onCancelled
 * returns whether the cancel was handled.
 */
public interface AccessCallBack {

    void onAccessed();

    void onAccessDenied();

    boolean onCancelled();
}
