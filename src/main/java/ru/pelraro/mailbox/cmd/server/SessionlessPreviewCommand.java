/*
 * Loads a preview as LoadPreviewCommand does, but with an empty setUpSession, so no session is
 * applied to the connection.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.OutputStream;
import java.net.URLConnection;

public class SessionlessPreviewCommand extends LoadPreviewCommand {

	public SessionlessPreviewCommand(Context context, Params params) {
		super(context, params);
	}

	public SessionlessPreviewCommand(OutputStream os, Context context, Params params) {
		super(os, context, params);
	}

    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
    }
}
