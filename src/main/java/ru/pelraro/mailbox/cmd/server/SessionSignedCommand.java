/*
 * Puts the session and sign key onto the connection itself rather than into the URL, so
 * addUrlParams deliberately adds nothing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.net.URLConnection;

class SessionSignedCommand extends SignedRequestCommand {

    public SessionSignedCommand(CommandStatusHelper statusHelper) {
        super(statusHelper);
    }

    @Override
    public void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
        String session = getSession();
        String signKey = getSignKey();
        applySession(connection, session, signKey);
        // Runs after applySession and receives the same session value.
        onSessionApplied(session);
    }

    @Override
    public void addUrlParams(Uri.Builder builder) throws NetworkCommand.BadSessionException {
    }

}
