/*
 * Base for requests that send their parameters as a UTF-8 URL-encoded form body. Before the
 * connection is used, it sets the method (POST by default), enables output, disables caching and
 * writes the body, logging only the parameter names. The form pairs are parsed from the request
 * params once and cached. The same list feeds the body and the signature, because the host
 * provider is wrapped so signing sees the POST pairs merged ahead of the query pairs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.FormEntities;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(
		logCategory = "NETWORK",
		logTag = "PostServerRequest"
)
public abstract class PostServerRequest<P extends BaseParams, T> extends CommandStatusHelper<P, T> {

    private final Log log = Log.getLog(this);
    private List<NameValuePair> postParams;

    public PostServerRequest(Context context, P params) {
        super(context, params);
    }

    public PostServerRequest(Context context, P params, HostProvider baseHostProvider) {
        super(context, params, baseHostProvider);
    }

    @Override
    protected HostProvider getHostProvider() {
        // A fresh wrapper is built around the base provider on each call. Only sign behaves
        // differently from the wrapped provider.
        return new SigningHostProvider(super.getHostProvider());
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection urlConnection) throws NetworkCommand.BadSessionException, IOException {
        super.onPrepareConnection(urlConnection);
        try {
            // These settings must come before writeEntity. Opening the output stream connects, and
            // after that the method and output flag can no longer be changed.
            urlConnection.setRequestMethod(getHttpMethod());
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            HttpEntity entity = createPostEntity();
            writeEntity(urlConnection, entity);
        } catch (IOException e) {
            log.e("Unable to prepare connection", e);
            // The failure is rethrown after logging so the caller still sees it.
            throw e;
        }
    }

    protected void writeEntity(HttpURLConnection urlConnection, HttpEntity entity) throws IOException {
        OutputStream out = null;
        try {
            // If getting the stream fails, out stays null and the finally block skips flush and
            // close.
            out = getOutputStream(urlConnection);
            entity.writeTo(out);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // Flush and close failures are only logged. They never replace an exception
                    // from writeTo and never fail a body that was already written.
                    log.d("cant handle", e);
                }
            }
        }
    }

    protected HttpEntity createPostEntity() throws IOException {
        List<NameValuePair> params = getPostParams();
        if (!params.isEmpty()) {
            final StringBuilder s = new StringBuilder();
            s.append("Following POST params will be added to request:\n");
            for (NameValuePair param : params) {
                s.append(param.getName());
                // values may carry credentials, so they are not logged
                s.append(": ***");
                s.append("\n");
            }
            log.i(s.toString());
        } else {
            // An empty list still produces an empty form body; only a warning is logged.
            log.w("No POST params in POST request");
        }
        return new FormEntities.UrlEncodedFormEntity(params, "UTF-8");
    }

    protected List<NameValuePair> getPostParams() {
        // Parsed lazily and cached. The body and the signature both read the list through here, so
        // they always see the same pairs.
        if (postParams == null) {
            postParams = HttpMethod.parsePostParams(getParams());
        }
        return postParams;
    }

    protected String getHttpMethod() {
        return "POST";
    }

    private class SigningHostProvider implements HostProvider {

        private HostProvider delegate;

        public SigningHostProvider(HostProvider delegate) {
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
        public void getPlatformSpecificParams(Uri.Builder urlBuilder) {
            delegate.getPlatformSpecificParams(urlBuilder);
        }

        // the signature covers the POST params as well as the query
        @Override
        public void sign(Uri.Builder urlBuilder, SignKeyProvider signKeyProvider) {
            // The incoming key provider is not used. The delegate signs from a query that merges
            // the POST pairs with the URL's current query pairs.
            Uri url = urlBuilder.build();
            ExtraParamsQuery query = new ExtraParamsQuery(url, getPostParams());
            delegate.sign(urlBuilder, query);
        }
    }
}
