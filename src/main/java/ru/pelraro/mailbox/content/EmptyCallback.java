/*
 * Callback whose handle does nothing, for callers that ignore results.
 */
package ru.pelraro.mailbox.content;

public class EmptyCallback<T> implements DataManager.Callback<T> {
    @Override
    public void handle(DataManager.Call<T> call) {
    }
}
