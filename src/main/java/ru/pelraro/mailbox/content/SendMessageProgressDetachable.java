/*
 * Progress receiver bound to the application object. Each status update, delivered on the UI
 * thread, is passed to the SendMessageProgressHolder that the Locator finds for that application.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.UiThread;

import ru.pelraro.MailApplication;
import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.utils.Locator;

public class SendMessageProgressDetachable extends ProgressDetachable<MailApplication, SendMessageProgressDetachableStatus> {
    private static final long serialVersionUID = -573326164724691467L;

    public SendMessageProgressDetachable(MailApplication progressTarget) {
        super(progressTarget);
    }

    @Override
    @UiThread
    protected void onProgressUpdate(SendMessageProgressDetachableStatus data) {
        Locator.from(getProgressTarget())
                .locate(SendMessageProgressHolder.class)
                .updateStatus(data);
    }
}
