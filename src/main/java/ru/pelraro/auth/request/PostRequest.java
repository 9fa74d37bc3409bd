/*
 * Sends a command's params as a URL-encoded UTF-8 form POST body. The POST params are parsed once
 * from the command params and cached. Both the request body and the signature are built from that
 * same list. The host provider is wrapped so that signing covers the URL plus these form fields,
 * not the URL alone.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.FormEntities.UrlEncodedFormEntity;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandInfo;
import ru.pelraro.mailbox.cmd.server.ExtraParamsQuery;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PostRequest")
public abstract class PostRequest<P, T> extends AsyncTaskCommand<P, T> {

    private static final Log LOG = Log.getLog(PostRequest.class);
    /**
     * Stays null until getPostParams first runs, and is reused after that.
     */
    private List<NameValuePair> mPostParams;

    protected PostRequest(Context context, P params) {
        super(context, params);
    }

    protected PostRequest(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected HostProvider getHostProvider() {
        // Each call wraps the parent's provider in a new signing wrapper.
        return new PostParamsHostProvider(super.getHostProvider());
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws NetworkCommand.BadSessionException, IOException {
        // The parent sets the connection up first. After that the method, output mode and cache
        // use must be set before the body is written, since writing the body opens the output
        // stream.
        super.onPrepareConnection(connection);

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            encodeRequestBody(connection, onPrepareRequestBody());
        } catch (IOException e) {
            // The error is logged and then rethrown, so the command still sees the failure.
            LOG.e("IOException", e);
            throw e;
        }
    }

    /**
     * Subclasses can override this to send a different body; by default it is the cached form
     * params.
     */
    protected HttpEntity onPrepareRequestBody() throws IOException{
        return new UrlEncodedFormEntity(getPostParams(), "UTF-8");
    }

    protected void encodeRequestBody(HttpURLConnection connection, HttpEntity entity) throws IOException {
        OutputStream output = null;
        try {
            output = getOutputStream(connection);
            entity.writeTo(output);
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Parses on first use. Later calls return the same list even if the params have changed since.
     */
    protected List<NameValuePair> getPostParams() {
        if(mPostParams == null) {
            mPostParams = HttpMethod.parsePostParams(getParams());
        }
        return mPostParams;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }

    @Override
    public AuthCommandStatus getNoAuthInfo() {
        return null;
    }

    // Delegates to the wrapped provider, but signs the request including its POST params.
    private class PostParamsHostProvider implements HostProvider {
        private HostProvider delegate;

        PostParamsHostProvider(HostProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            return delegate.getUrlBuilder();
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder builder) {
            delegate.getPlatformSpecificParams(builder);
        }

        @Override
        public void sign(Uri.Builder builder, SignKeyProvider signKeyProvider) {
            delegate.sign(builder, new ExtraParamsQuery(builder.build(), getPostParams()));
        }
    }

    @Override
    protected HostProvider createHostProvider(CommandInfo commandInfo) {
        // Wraps the provider returned by getHostProvider, not one built from the command info.
        return new PostParamsHostProvider(super.getHostProvider());
    }
}
