package ru.pelraro.mailbox.content;

/**
 * Completion listener for callers that take no action when an operation ends.
 */
public class EmptyCompleteListener implements DataManager.OnCompleteListener {

    @Override
    public void onCompleted() {
    }
}
