/*
 * Implemented by components that can be told to start a refresh.
 */
package ru.pelraro.fragments.mailbox;

public interface Refreshable {

    void startRefresh();
}
