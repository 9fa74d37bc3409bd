package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Calls an ad tracking link and follows its redirects by hand until they lead out of the web
 * (e.g. a market:// link), to a page that answers without redirect, or the hop limit is reached.
 * The result is OK with the last link reached, or ERROR when the link could not be called.
 */
@LogConfig(logLevel = Level.D, logTag = "LinkRedirectCommand")
public class LinkRedirectCommand extends Command<String, Object> {

    private static final Log LOG = Log.getLog(LinkRedirectCommand.class);
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;

    public LinkRedirectCommand(Context context, String trackingLink) {
        super(trackingLink);
        mContext = context.getApplicationContext();
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        String link = getParams();
        try {
            for (int i = 0; i < MAX_REDIRECTS && isWebLink(link); i++) {
                String next = resolveNext(link);
                if (next == null) {
                    break;
                }
                link = next;
            }
            return new CommandStatus.OK<>(link);
        } catch (IOException e) {
            LOG.e("tracking link failed", e);
            return new CommandStatus.ERROR<>();
        }
    }

    /**
     * The target of the redirect the link answers with, or null when it answers without one.
     */
    private String resolveNext(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                // an absolute target may have any scheme; a relative one is resolved against the link
                return location.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")
                        ? location : new URL(new URL(link), location).toString();
            }
            if (code >= 400) {
                throw new IOException("tracking link answered " + code);
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isWebLink(String link) {
        return link != null && (link.startsWith("http://") || link.startsWith("https://"));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }
}
