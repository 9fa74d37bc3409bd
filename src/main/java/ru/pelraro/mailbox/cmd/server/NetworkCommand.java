/*
 * Runs one HTTP request per command on the "NETWORK" executor and turns the server's answer into a
 * CommandStatus. onExecute calls executeRequest up to getMaxAttemptCount times. Each attempt
 * builds the URL from the host provider, @ApiPath segments and GET params, opens a connection
 * wrapped by Firebase Performance, applies headers, timeouts and session data, connects, and reads
 * the body only for HTTP 200. processResponse then hands the NetworkResponse to a
 * ConnectionFactory from the API factory, which works with a ResponseDelegate whose onResponseOk
 * calls the subclass's onPostExecuteRequest. Connection, URL, body stream and captured headers are
 * per-attempt instance state, while mStatusCode keeps the first status recorded after its
 * sentinel.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.AlreadyDoneCheckable;
import ru.pelraro.utils.ImageUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * P is the command's parameter object, whose annotated fields feed path, query and header values.
 * T is the data carried by an OK status.
 */
@LogConfig(logLevel = Level.D, logTag = "NetworkCommand")
public abstract class NetworkCommand<P, T> extends BaseCommand<P, CommandStatus<?>> implements AlreadyDoneCheckable {

    /**
     * getLoggerEventName prefixes this to the text StatusCodeToMessage gives for the recorded
     * status code.
     */
    private static final String ANALYTICS_EVENT_NAME = "Http_Request_";

    /**
     * Sentinel for "no status yet". isAlreadyDone treats it as not done, and
     * mStatusCode.compareAndSet only ever replaces this value.
     */
    public static final int STATUS_CODE_NOT_EXECUTED = -100;

    /**
     * Default attempt limit. onExecute retries only when an attempt ends in a non-interrupt
     * IOException and so leaves no status.
     */
    private static final int MAX_ATTEMPT_COUNT = 3;
    /**
     * Limit in characters of body text written to the verbose log. Longer bodies are cut to their
     * first 524288 characters.
     */
    private static final int MAX_RESPONSE_SIZE_FOR_LOG = 512 * 1024;
    /**
     * Milliseconds, applied in onPrepareConnection: 20 s to connect, and 30 s below for each read.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;
    /**
     * getErrorResponse maps this code to ERROR_RETRY_LIMIT_EXCEEDED; every other code becomes a
     * plain ERROR.
     */
    private static final int STATUS_CODE_TIMEOUT = -1;
    /**
     * Stored when the URL is malformed. isAlreadyDone counts it as not done, so the command can
     * run again.
     */
    private static final int STATUS_CODE_ERROR = -2;
    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
    /**
     * The forward reference compiles because REGULAR_EXPRESSION is a constant String, which is
     * inlined. Used to mask identifiers in logged exception messages.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile(NetworkCommand.REGULAR_EXPRESSION);
    public static final String URL_PATH_PARAM_PREFIX = "{";
    public static final String URL_PATH_PARAM_SUFFIX = "}";
    public static final String REGULAR_EXPRESSION = "0x[0-9a-zA-Z]*|@[0-9a-zA-Z]*";

    private final Log mLog = Log.getLog(this);

    /**
     * Connection of the latest attempt. executeRequest disconnects it but keeps the reference,
     * which logResponse and getConnection still read.
     */
    private HttpURLConnection mConnection;
    private String mUrl;
    private String mAuthToken;
    /**
     * Request headers captured by getOutputStream before the body is written. Null when no body
     * stream was opened in this attempt.
     */
    private Map<String, List<String>> mOutputHeaders;
    /**
     * Byte-counting wrapper around the request body stream. Its count is added to the sent-traffic
     * figure.
     */
    private ImageUtils.StatisticalOutputStream mStatisticalOutputStream;
    /**
     * Created anew in every setUpConnection. It puts session data into the URL
     * (onSetupSessionInUrl) and into the connection (setUpSession).
     */
    private NetworkApi.RequestListener mSessionSetter;
    /**
     * Atomic so the first status set after the sentinel wins across retries.
     */
    private AtomicInteger mStatusCode = new AtomicInteger(STATUS_CODE_NOT_EXECUTED);
    private final Context mContext;
    /**
     * Marks this field for HttpMethod.parseHeadersAdd(this), which names User-Agent as the header
     * and getUserAgent as its getter.
     */
    @Param(httpMethod = HttpMethod.HEADER_ADD, paramName = PARAM_HEADER_USER_AGENT, useGetter = true, getter = "getUserAgent")
    private HostProvider mHostProvider;

    /**
     * hostProvider may be null; getHostProvider then resolves one lazily.
     */
    public NetworkCommand(Context context, P params, HostProvider hostProvider) {
        super(params);
        mHostProvider = hostProvider;
        mContext = context;
    }

    public NetworkCommand(Context context, P params) {
        this(context, params, null);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        // Every network command runs on the single executor named "NETWORK".
        return commandExecutors.getSingleCommandExecutor("NETWORK");
    }

    @Nullable
    private HostProvider getHostProviderFromMeta() {
        // A @CommandInfo on the concrete class yields a preference-backed host provider. Without
        // it the result is null.
        CommandInfo providerAnnotation = getClass().getAnnotation(CommandInfo.class);
        if (providerAnnotation != null) {
            return createHostProvider(providerAnnotation);
        }
        return null;
    }

    /**
     * Subclasses may override this to build a different provider. A null annotation throws rather
     * than returning null.
     */
    protected HostProvider createHostProvider(CommandInfo providerAnnotation) {
        if (providerAnnotation == null) {
            throw new IllegalArgumentException("Cmd " + this.getClass().getCanonicalName()
                    + ", HostProviderAnnotation undefined, please, add HostProviderAnnotation for your cmd");
        }
        return new PreferenceHostProvider(getContext(), providerAnnotation.name(), providerAnnotation.schemeResId(), providerAnnotation.hostResId());
    }

    @NonNull
    protected HostProvider getHostProvider() {
        if (mHostProvider == null) {
            mHostProvider = getHostProviderFromMeta();
            if (mHostProvider == null) {
                mHostProvider = getApiInterface().getApiFactory().createHostProvider(mContext);
            }
        }
        return mHostProvider;
    }

    @Override
    public boolean isAlreadyDone() {
        // True once any HTTP status was recorded, including non-200 ones such as 404. False before
        // the first attempt and after a malformed URL.
        int statusCode = mStatusCode.get();
        return statusCode != STATUS_CODE_NOT_EXECUTED && statusCode != STATUS_CODE_ERROR;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors commandExecutors) {
        IOException lastException = null;
        int tryCounter = 0;
        CommandStatus lastStatus = null;
        do {
            try {
                tryCounter++;
                NetworkResponse response = executeRequest();
                if (!isCancelled()) {
                    lastStatus = processResponse(response);
                } else {
                    mLog.w("Command is cancelled. Response will not be processed.");
                    lastStatus = new CommandStatus.CANCELLED<>();
                }

                if (lastStatus == null) {
                    throw new IllegalStateException("processResponse() must return CommandStatus<?> NOT NULL!");
                }
            } catch (SocketTimeoutException e) {
                mLog.w("SocketTimeoutException while requesting server: " + tryCounter + " attempt", e);
                if (lastException == null) {
                    lastException = e;
                }
            } catch (InterruptedIOException e) {
                mLog.w("Network command was interrupted while requesting server", e);
                lastStatus = new CommandStatus.CANCELLED<>();
                Thread.currentThread().interrupt(); // allows upper levels to see interruption
            } catch (IOException e) {
                mLog.w("IOException while requesting server: " + tryCounter + " attempt", e);
                if (lastException == null) {
                    lastException = e;
                }
            } catch (BadSignTokenException e) {
                mLog.w("Invalid security token", e);
                lastStatus = new CommandStatus.NO_AUTH<>(getNoAuthInfo());
            } catch (BadSessionException e) {
                mLog.w("No session specified in the context of request", e);
                lastStatus = new CommandStatus.BAD_SESSION<>(e.getNoAuthInfo());
            }
        } while (shouldRetry(tryCounter, lastStatus));

        // A non-null status means some attempt produced a result, a cancellation or an auth
        // outcome.
        if (lastStatus != null) {
            return lastStatus;
        }

        // Reached only when every attempt ended in an IOException (or cancellation stopped the
        // retries), so lastException is non-null here.
        mLog.e("Error while sending request to the server", lastException);
        saveTryCountForLogger(tryCounter);
        saveExceptionForLogger(lastException);
        return new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<>(lastException);
    }

    /**
     * Stops as soon as a status exists, the command is cancelled or the attempt limit is hit.
     * Subclasses may override it to refine this.
     */
    protected boolean shouldRetry(int tryCounter, CommandStatus<?> lastStatus) {
        return lastStatus == null && !isCancelled() && tryCounter < getMaxAttemptCount();
    }

    /**
     * Called from setUpConnection so an interrupted thread fails before any URL is built or
     * connection opened.
     */
    private void checkInterruption() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }

    @Override
    protected synchronized void setResult(CommandStatus<?> result) {
        super.setResult(result);
        if (result != null) {
            addLoggerParam("result", result.getClass().getSimpleName());
        }
    }

    private void saveTryCountForLogger(int tryCounter) {
        addLoggerParam("attemptCount", String.valueOf(tryCounter));
    }

    /**
     * Example: "Read timed out at 0x1F" becomes "Read_timed_out_at_0x1F", then
     * "Read_timed_out_at_[identifier]". That is exactly 30 characters, so it is kept whole; longer
     * messages are cut to 30.
     */
    private void saveExceptionForLogger(Exception lastException) {
        addLoggerParam("exceptionType", lastException.getClass().getName());
        String message = lastException.getMessage();
        if (message != null) {
            message = message.trim().replaceAll("\\s+", "_");
            message = IDENTIFIER_PATTERN.matcher(message).replaceAll("[identifier]");
            String resultMessage;
            if (message.length() > 30) {
                resultMessage = message.substring(0, 30);
            } else {
                resultMessage = message;
            }
            addLoggerParam("exceptionMessage", resultMessage);
        }
    }


    /**
     * Checks the stored result of this command. statusOK(Object) below checks any given status.
     */
    protected boolean statusOK() {
        return statusOK(getResult());
    }

    /**
     * Reads the field directly, not through getHostProvider. It is filled by the constructor or by
     * setUpConnection.
     */
    public String getUserAgent() {
        return mHostProvider.getUserAgent();
    }

    /**
     * instanceof makes a null status return false.
     */
    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }

    public static boolean statusRedirect(Object status) {
        return status instanceof CommandStatus.REDIRECT;
    }

    /**
     * Throws unless the stored result is OK, then casts its data to T without a check.
     */
    protected T getOkData() {
        if (!statusOK())
            throw new IllegalStateException("you try to get result not for OK status !");
        return ((CommandStatus.OK<T>) getResult()).getData();
    }

    public T getOkData(CommandStatus<?> status) {
        if (!statusOK(status))
            throw new IllegalStateException("you try to get result not for OK status !");
        return (T) ((CommandStatus.OK) status).getData();
    }

    /**
     * Hook for subclasses to supply a different processor. The default asks the API factory for
     * one built around the response and delegate.
     */
    protected ConnectionFactory getResponseProcessor(NetworkResponse networkResponse, NetworkApi.ApiFactory apiFactory, ResponseDelegate delegate) {
        return apiFactory.createConnectionFactory(networkResponse, delegate);
    }

    /**
     * A delegate from getCustomDelegate takes precedence over the factory's. The response is
     * logged before the processor runs.
     */
    protected CommandStatus<?> processResponse(NetworkResponse networkResponse) {
        final NetworkApi.ApiFactory factory = getApiInterface().getApiFactory();
        ResponseDelegate responseDelegate = getCustomDelegate();
        if (responseDelegate == null) {
            responseDelegate = factory.createResponseDelegate(this);
        }
        logResponse(networkResponse);
        final ConnectionFactory responseProcessor = getResponseProcessor(networkResponse, factory,
                responseDelegate);
        return responseProcessor.process();
    }

    /**
     * Builds one verbose log entry: size line, response headers from mConnection, then the body
     * text for string responses.
     */
    private void logResponse(NetworkResponse networkResponse) {
        final StringBuilder result = new StringBuilder();
        result.append("Processing ");

        if (isStringResponse()) {
            result.append("text response of ")
                    .append(networkResponse.getDataLength())
                    .append(" bytes");
        } else {
            result.append("binary/stream response");
        }

        result.append("\n\n");
        // Headers
        if (mConnection != null) {
            for (Map.Entry<String, List<String>> entry : mConnection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, so that entry is
                // printed without a "key: " prefix.
                if (entry.getKey() != null) {
                    result.append(entry.getKey())
                        .append(": ");

                }
                final List<String> values = entry.getValue();
                if (values != null) {
                    for(String value : values) {
                        result.append(value).append(", ");
                    }
                    if (values.size() > 0) {
                        // Drops the trailing ", " after the last value, e.g. "a, b, " becomes "a,
                        // b".
                        result.setLength(result.length() - 2);
                    }
                } else {
                    result.append("null");
                }
                result.append("\n");
            }
        }

        // Body
        if (isStringResponse()) {
            // getText decodes the bytes once and empties data. From here on, string bodies are
            // only available through getText, and getData returns an empty array.
            String data = networkResponse.getText();
            if (data.length() > MAX_RESPONSE_SIZE_FOR_LOG) {
                result.append("\n")
                        .append("[Response was cut]")
                        .append("\n")
                        .append(data.substring(0, MAX_RESPONSE_SIZE_FOR_LOG));
            } else {
                result.append("\n")
                        .append(data);
            }
        }

        mLog.v(result.append("\n").toString());
    }

    protected NetworkApi.ApiInterface getApiInterface() {
        if (getAuthInfo() == null) {
            // A request without @Authorization carries no session.
            return new MailAuthorization.MailAuthorizationType().createApiInterface(MailAuthorization.NO_SESSION);
        }
        Class<? extends NetworkApi.ApiInterfaceFactory> interfaceFactory = getAuthInfo().type();
        NetworkApi.ApiInterfaceFactory apiInterfaceFactory;
        String apiVersion = getAuthInfo().name();
        try {
            // A new factory instance is made reflectively on every call, from the class named in
            // @Authorization; the factory needs an accessible no-arg constructor.
            apiInterfaceFactory = interfaceFactory.newInstance();
            return apiInterfaceFactory.createApiInterface(apiVersion);
        } catch (InstantiationException e) {
            mLog.e("InstantiationException", e);
        } catch (IllegalAccessException e) {
            mLog.e("IllegalAccessException", e);
        }
        throw new IllegalArgumentException("unknow api:" + apiVersion);
    }

    /**
     * Called by ResponseDelegate.onError with the response status code.
     */
    protected CommandStatus<?> getErrorResponse(int statusCode) {

        if (statusCode == STATUS_CODE_TIMEOUT) {
            return new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<>();
        }
        return new CommandStatus.ERROR<>(statusCode);
    }

    /**
     * A MalformedURLException is not retried. It yields a response with STATUS_CODE_ERROR and the
     * exception, which processResponse turns into a status. The connection is disconnected in
     * every case.
     */
    protected NetworkResponse executeRequest() throws IOException, BadSessionException {
        try {
            setUpConnection();
            return performConnect();
        } catch (MalformedURLException e) {
            mLog.e("Url encoding error", e);
            mStatusCode.compareAndSet(STATUS_CODE_NOT_EXECUTED, STATUS_CODE_ERROR);
            return new NetworkResponse(mStatusCode.get(), new byte[0], e);
        } finally {
            if (mConnection != null) {
                mLog.d("Disconnected");
                mConnection.disconnect();
            }
        }
    }

    /**
     * Order matters: the listener and mHostProvider must exist before onCreateUrl uses them.
     * Stream and header state is cleared so figures from an earlier attempt are not reused.
     * openConnection does not connect yet, so onPrepareConnection can still set headers.
     */
    private void setUpConnection() throws IOException, BadSessionException {
        mSessionSetter = getApiInterface().getApiFactory().createRequestListener(this);
        mHostProvider = getHostProvider();
        checkInterruption();
        mUrl = onCreateUrl();
        mLog.i("Requesting url: " + trimPassword(mUrl));
        mStatisticalOutputStream = null;
        mOutputHeaders = null;
        mConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(mUrl).openConnection());
        onPrepareConnection(mConnection);
    }

    /**
     * Request headers are read before connect because HttpURLConnection.getRequestProperties
     * throws IllegalStateException once connected.
     */
    private NetworkResponse performConnect() throws IOException {
        Map<String, List<String>> headersOutput = getRequestHeaders();
        mConnection.connect();
        mLog.v("Connected");
        notifyOnTrafficSent(headersOutput);
        return processInput();
    }

    /**
     * getResponseCode performs the exchange. Only the first recorded status sticks, yet every
     * attempt logs its own httpStatusCode.
     */
    private NetworkResponse processInput() throws IOException {
        NetworkResponse networkResponse;
        int statusCode = mConnection.getResponseCode();
        mStatusCode.compareAndSet(STATUS_CODE_NOT_EXECUTED, statusCode);
        addLoggerParam("httpStatusCode", String.valueOf(statusCode));

        // Only 200 reads a body. Any other status, including redirects, gives an empty body and
        // counts just the headers as received traffic.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            ImageUtils.StatisticalInputStream inputStream = null;
            try {
                inputStream = getInputStream();
                final byte[] responseData = getResponseData(inputStream);
                notifyOnTrafficReceived(inputStream.getByteCount());
                networkResponse = new NetworkResponse(statusCode, responseData, null);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        mLog.e("Exception while closing input stream", e);
                    }
                }
            }
        } else {
            notifyOnTrafficReceived(0L);
            networkResponse = new NetworkResponse(statusCode, new byte[0], null);
        }
        return networkResponse;
    }

    /**
     * Prefers headers captured when a body stream was opened, since the connection may already
     * count as connected then.
     */
    private Map<String, List<String>> getRequestHeaders() {
        return mOutputHeaders == null ? mConnection.getRequestProperties() : mOutputHeaders;
    }

    private void notifyOnTrafficSent(Map<String, List<String>> headersOutput) {
        TransferListener listener = getTrafficListener();
        if (listener != null) {
            long bytesSent = computeHeadersLength(headersOutput);
            if (mStatisticalOutputStream != null) {
                bytesSent += mStatisticalOutputStream.getByteCount();
            }
            listener.onBytesSent(bytesSent);
        }
    }

    /**
     * The argument is the body byte count and is added to the size of the response headers.
     */
    private void notifyOnTrafficReceived(long imageBytesReceived) {
        TransferListener listener = getTrafficListener();
        if (listener != null) {
            long bytesReceived = imageBytesReceived + computeHeadersLength(mConnection.getHeaderFields());
            listener.onBytesReceived(bytesReceived);
        }
    }

    /**
     * Counts UTF-8 bytes of each key plus one for the colon, each value, and one comma between
     * values. Example: "Accept" with ["a","b"] gives 7 + 2 + 1 = 10. A null key (status line) adds
     * only its values.
     */
    private long computeHeadersLength(Map<String, List<String>> headers) {
        long headersLength = 0;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();

            if (key != null) {
                headersLength += key.getBytes(Charset.forName("UTF-8")).length + 1;
            }
            for (String value : values) {
                headersLength += value.getBytes(Charset.forName("UTF-8")).length;
            }
            if (values.size() > 0) {
                headersLength += values.size() - 1; // ","
            }
        }
        return headersLength;
    }

    /**
     * Case-insensitive. "?password=abc&x=1" becomes "?Password=***&x=1", so the key is rewritten
     * with a capital P.
     */
    private String trimPassword(String url) {
        return url.replaceAll("(?i)Password=[^&]+", "Password=***");
    }

    /**
     * Builds path, then GET params, then runs the onPrepareUrl hook, then adds session and
     * platform params when needPlatformParams allows. sign runs last and receives the URI with
     * everything added so far.
     */
    public final String onCreateUrl() throws BadSessionException {
        Uri.Builder docBuilder = mHostProvider.getUrlBuilder();
        Uri url = onPrepareUrl(appendGetParameters(appendUrlPath(docBuilder)));
        Uri.Builder resultBuilder = url.buildUpon();
        if (needPlatformParams()) {
            onSetupSessionInUrl(resultBuilder);
            mHostProvider.getPlatformSpecificParams(resultBuilder);
        }
        mHostProvider.sign(resultBuilder, new UrlSigningInput(resultBuilder.build()));
        return resultBuilder.build().toString();
    }

    private Uri.Builder appendUrlPath(Uri.Builder docBuilder) {
        ApiPath pathAnnotation = getClass().getAnnotation(ApiPath.class);
        if (pathAnnotation != null && pathAnnotation.value() != null) {
            for (String segment : pathAnnotation.value()) {
                String segmentValue = getSegmentValue(segment);
                if (!TextUtils.isEmpty(segmentValue)) {
                    docBuilder.appendPath(segmentValue);
                }
            }
        }
        return docBuilder;
    }

    private Uri.Builder appendGetParameters(Uri.Builder docBuilder) {
        // Query params come from the command's params object via HttpMethod, in the order it
        // returns them.
        List<NameValuePair> getParams = HttpMethod.parseGetParams(getParams());
        for (NameValuePair param : getParams) {
            docBuilder.appendQueryParameter(param.getName(), param.getValue());
        }

        return docBuilder;
    }

    /**
     * Command-level headers come first, then those from the params object. addRequestProperty
     * appends a value and keeps any earlier value for the same name.
     */
    private void addHeaders(HttpURLConnection conn) {
        List<NameValuePair> params = HttpMethod.parseHeadersAdd(this);
        params.addAll(HttpMethod.parseHeadersAdd(getParams()));

        for (NameValuePair param : params) {
            mLog.i("Header set to request: " + param.getName() + ": " + param.getValue());
            conn.addRequestProperty(param.getName(), param.getValue());
        }
        if (params.isEmpty()) {
            mLog.i("No headers set to connection");
        }
    }

    /**
     * setRequestProperty replaces any earlier value with the same name. onPrepareConnection runs
     * this before addHeaders, so added values join the set ones.
     */
    private void setHeaders(HttpURLConnection conn) {
        List<NameValuePair> params = HttpMethod.parseHeadersSet(this);
        params.addAll(HttpMethod.parseHeadersSet(getParams()));

        for (NameValuePair param : params) {
            mLog.i("Header added to request: " + param.getName() + ": " + param.getValue());
            conn.setRequestProperty(param.getName(), param.getValue());
        }
        if (params.isEmpty()) {
            mLog.i("No headers added to connection");
        }
    }

    /**
     * Strips the braces, e.g. "{id}" becomes "id", and looks that name up. Other segments are used
     * literally.
     */
    private String getSegmentValue(String segment) {
        if (segment.startsWith(URL_PATH_PARAM_PREFIX) && segment.endsWith(URL_PATH_PARAM_SUFFIX)) {
            return getUrlPathParam(segment.substring(URL_PATH_PARAM_PREFIX.length(), segment.length() - URL_PATH_PARAM_SUFFIX.length()));
        }
        return segment;
    }

    /**
     * The first param with a matching name wins. A missing name throws IllegalArgumentException
     * while the URL is being built.
     */
    private String getUrlPathParam(String segment) {
        final List<NameValuePair> params = HttpMethod.parseUrlPathParams(getParams());
        for (NameValuePair param : params) {
            if (param.getName().equals(segment)) {
                return param.getValue();
            }
        }
        throw new IllegalArgumentException("Can't find param with name " + segment);
    }

    Authorization getAuthInfo() {
        return getClass().getAnnotation(Authorization.class);
    }

    protected void onSetupSessionInUrl(Uri.Builder docBuilder) throws BadSessionException {
        mSessionSetter.onPrepareUrl(docBuilder);
    }

    /**
     * Bodies with Content-Encoding gzip, compared case-insensitively, are decompressed while being
     * counted.
     */
    private ImageUtils.StatisticalInputStream getInputStream() throws IOException {
        final InputStream inputStream = mConnection.getInputStream();
        if ("gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
            return new ImageUtils.GzipStatisticalInputStream(inputStream);
        }
        return new ImageUtils.PlainStatisticalInputStream(inputStream);
    }

    /**
     * Uses the connection's length when positive, else parses the Content-Length header, else
     * returns -1.
     */
    private long getContentLength() {
        int contentLength = mConnection.getContentLength();
        if (contentLength > 0) {
            return contentLength;
        }
        final String field = mConnection.getHeaderField("Content-Length");
        if (!TextUtils.isEmpty(field)) {
            return Long.parseLong(field);
        }

        return -1;
    }

    /**
     * A premature end of stream yields an empty body rather than failing the attempt.
     */
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        byte[] response;
        try {
            response = readByParts(inputStream);
        } catch (EOFException e) {
            mLog.e("EOFException occurs while reading response on request '" + trimPassword(mUrl) + '\'', e);
            response = new byte[0];
        }
        return response;
    }

    /**
     * Reads 4048-byte chunks until end of stream. Cancellation stops the loop and returns whatever
     * was read so far.
     */
    private byte[] readByParts(InputStream inputStream) throws IOException {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(dataStream);
        final byte[] chunk = new byte[4048];
        int read = 0;
        while (!isCancelled() && read != -1) {
            read = inputStream.read(chunk, 0, chunk.length);
            if (read > 0) {
                output.write(chunk, 0, read);
            }
        }
        return dataStream.toByteArray();
    }

    private byte[] readWhole(InputStream inputStream, int contentLength) throws IOException {
        byte[] buffer = new byte[contentLength];
        int readTotal = 0;
        int read = 0;

        while (!isCancelled() && readTotal != contentLength && read != -1) {
            read = inputStream.read(buffer, readTotal, contentLength - readTotal);
            readTotal += read;
        }
        return buffer;
    }

    /**
     * Subclasses overriding this should keep these steps. Session data is applied last, after
     * headers and timeouts.
     */
    protected void onPrepareConnection(HttpURLConnection conn) throws BadSessionException, IOException {
        setHeaders(conn);
        addHeaders(conn);
        conn.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        conn.setReadTimeout(PARAM_READ_TIMEOUT);
        conn.setDoInput(true);
        setUpSession(conn);
    }

    protected NetworkApi.RequestListener getSessionSetter() {
        return mSessionSetter;
    }

    /**
     * Delegates to the listener created in setUpConnection, so it is only valid during an attempt.
     */
    protected void setUpSession(URLConnection conn) throws BadSessionException {
        mSessionSetter.onPrepareConnection(conn);
    }

    /**
     * Final so every event keeps the shared prefix. Subclasses change only
     * getLoggerEventNameInternal.
     */
    @Override
    public final String getLoggerEventName() {
        return ANALYTICS_EVENT_NAME + getLoggerEventNameInternal();
    }

    protected String getLoggerEventNameInternal() {
        return StatusCodeToMessage.from(getStatusCode()).getValue();
    }

    @Override
    public String getLoggerParamName() {
        StringBuilder sb = new StringBuilder();
        ApiPath pathAnnotation = getClass().getAnnotation(ApiPath.class);
        if (pathAnnotation != null && pathAnnotation.value() != null) {
            for (String name : pathAnnotation.value()) {
                if (sb.length() != 0) {
                    sb.append("_");
                }
                sb.append(name);
            }
        }
        String name = sb.toString();
        if (TextUtils.isEmpty(name)) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    protected void addLoggerParam(String key, String value) {
        getParamsForLogger().put(key, value);
    }

    /**
     * Hook between the query params and the session/platform params. The default just builds the
     * URI.
     */
    @NonNull
    protected Uri onPrepareUrl(Uri.Builder docBuilder) throws BadSessionException {
        return docBuilder.build();
    }

    public Context getContext() {
        return mContext;
    }

    protected HttpURLConnection getConnection() {
        return mConnection;
    }

    protected int getStatusCode() {
        return mStatusCode.get();
    }

    /**
     * Headers are captured before connection.getOutputStream connects. The stream is created once
     * per connection and reused on later calls.
     */
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        if (mStatisticalOutputStream == null) {
            // Headers are captured here, before getOutputStream() connects, so that performConnect
            // can still report them later. The stream is created once per connection and reused on later calls.
            mOutputHeaders = connection.getRequestProperties();
            mStatisticalOutputStream = new ImageUtils.StatisticalOutputStream(connection.getOutputStream());
        }
        return mStatisticalOutputStream;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * The default throws, so commands that can receive a bad sign token or an unauthorized answer
     * must override it.
     */
    public AuthCommandStatus getNoAuthInfo() {
        throw new UnsupportedOperationException("Cmd hasn't auth api implementation");
    }

    protected void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Returning null lets processResponse use the API factory's delegate.
     */
    protected NetworkCommand<P, T>.ResponseDelegate getCustomDelegate() {
        return null;
    }

    protected int getMaxAttemptCount() {
        return MAX_ATTEMPT_COUNT;
    }

    /**
     * Null disables traffic accounting; both notify methods check for it.
     */
    @Nullable
    protected TransferListener getTrafficListener() {
        return null;
    }

    /**
     * When false, logResponse skips the body and reports a binary/stream response.
     */
    protected boolean isStringResponse() {
        return true;
    }

    /**
     * Must return non-null data for a 200 response. Throwing PostExecuteException turns the result
     * into an ERROR status.
     */
    @NonNull
    protected abstract T onPostExecuteRequest(NetworkResponse dataWrapper) throws PostExecuteException;

    /**
     * When false, onCreateUrl adds no session or platform params, but the URL is still signed.
     */
    protected boolean needPlatformParams() {
        return true;
    }

    /**
     * True for 300, 301, 302, 303, 304, 305 and 307. 306 and 308 return false.
     */
    public boolean isRedirect(int statusCode) {
        return statusCode == 307                                    // 307
                | statusCode == HttpURLConnection.HTTP_MOVED_PERM   // 301
                | statusCode == HttpURLConnection.HTTP_MOVED_TEMP   // 302
                | statusCode == HttpURLConnection.HTTP_MULT_CHOICE  // 300
                | statusCode == HttpURLConnection.HTTP_NOT_MODIFIED // 304
                | statusCode == HttpURLConnection.HTTP_SEE_OTHER    // 303
                | statusCode == HttpURLConnection.HTTP_NOT_MODIFIED // 304
                | statusCode == HttpURLConnection.HTTP_USE_PROXY;   // 305
    }

    /**
     * Inner class, so each delegate is bound to one command and uses its logger params, error
     * mapping and parser.
     */
    public abstract class ResponseDelegate {

        /**
         * Records the parsed status as the "status" logger param before returning it.
         */
        final String getResponseStatus(String content) {
            final String status = getResponseStatusImpl(content);
            addLoggerParam("status",  status);
            return status;
        }

        boolean isStringResponse() {
            return NetworkCommand.this.isStringResponse();
        }

        protected abstract String getResponseStatusImpl(String content);

        protected abstract CommandStatus<?> onFolderAccessDenied();

        protected CommandStatus<?> onError(NetworkResponse dataWrapper) {
            return getErrorResponse(dataWrapper.getStatusCode());
        }

        protected CommandStatus<?> onUnauthorized(String authResultStatus) {
            return new CommandStatus.NO_AUTH<>(getNoAuthInfo());
        }

        /**
         * A null from onPostExecuteRequest throws IllegalStateException rather than producing a
         * status. PostExecuteException becomes ERROR.
         */
        protected CommandStatus<?> onResponseOk(NetworkResponse networkResponse) {
            try {
                final T data = onPostExecuteRequest(networkResponse);
                if (data != null) {
                    return new CommandStatus.OK<>(data);
                }
                throw new IllegalStateException("result must not be null!");
            } catch (PostExecuteException e) {
                return new CommandStatus.ERROR<>(e);
            }
        }

        protected CommandStatus<?> onNotModified() {
            return new CommandStatus.NOT_MODIFIED<>();
        }

        /**
         * The default ignores the JSON content and reports HTTP 400.
         */
        protected CommandStatus<?> onBadRequest(JSONObject content) {
            return new CommandStatus.ERROR_WITH_STATUS_CODE(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Copies the byte array on construction and on getData, so callers cannot change the stored
     * body.
     */
    public static final class NetworkResponse {
        private int getStatusCode;
        private byte[] data;
        private String text;
        private Exception exception;

        public NetworkResponse(int getStatusCode, byte[] data, Exception exception) {
            this.getStatusCode = getStatusCode;
            this.exception = exception;
            this.data = Arrays.copyOf(data, data.length);
        }

        public int getStatusCode() {
            return getStatusCode;
        }

        public byte[] getData() {
            return Arrays.copyOf(data, data.length);
        }

        public int getDataLength() {
            return data.length;
        }


        public Exception getException() {
            return exception;
        }

        @Deprecated
        public void decode() {
            decodeText();
        }

        /**
         * Decodes as UTF-8 only once. Afterwards data is replaced by an empty array, which makes
         * getDataLength return 0.
         */
        private void decodeText() {
            if (data == null) {
                text = "";
            } else if (text == null) {
                try {
                    text = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                data = new byte[0];
            }
        }

        /**
         * A lazy decode on first call; later calls return the cached text.
         */
        public String getText() {
            if (text == null) {
                decodeText();
            }
            return text;
        }

    }

    /**
     * Thrown from onPostExecuteRequest when a 200 body cannot be turned into T; onResponseOk maps
     * it to ERROR.
     */
    public static class PostExecuteException extends Exception {
        private static final long serialVersionUID = -534233124L;

        public PostExecuteException() {
            super();
        }

        public PostExecuteException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PostExecuteException(String detailMessage) {
            super(detailMessage);
        }

        public PostExecuteException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Caught in onExecute before its parent type and mapped to NO_AUTH instead of BAD_SESSION.
     */
    public static final class BadSignTokenException extends BadSessionException {
        private static final long serialVersionUID = 6050969192085384354L;

        public BadSignTokenException(@NonNull AuthCommandStatus noAuthInfo) {
            super(noAuthInfo);
        }

        public BadSignTokenException(String detailMessage, Throwable throwable, @NonNull AuthCommandStatus noAuthInfo) {
            super(detailMessage, throwable, noAuthInfo);
        }

        public BadSignTokenException(String detailMessage, @NonNull AuthCommandStatus noAuthInfo) {
            super(detailMessage, noAuthInfo);
        }

        public BadSignTokenException(Throwable throwable, @NonNull AuthCommandStatus noAuthInfo) {
            super(throwable, noAuthInfo);
        }
    }

    /**
     * Carries the AuthCommandStatus that onExecute wraps in a BAD_SESSION status.
     */
    public static class BadSessionException extends Exception {
        private static final long serialVersionUID = -3035311927929667680L;

        @NonNull
        private AuthCommandStatus mNoAuthInfo;

        public BadSessionException(@NonNull AuthCommandStatus noAuthInfo) {
            setNoAuthInfo(noAuthInfo);
        }

        public BadSessionException(String detailMessage, Throwable throwable, @NonNull AuthCommandStatus noAuthInfo) {
            super(detailMessage, throwable);
            setNoAuthInfo(noAuthInfo);
        }

        public BadSessionException(String detailMessage, @NonNull AuthCommandStatus noAuthInfo) {
            super(detailMessage);
            setNoAuthInfo(noAuthInfo);
        }

        public BadSessionException(Throwable throwable, @NonNull AuthCommandStatus noAuthInfo) {
            super(throwable);
            setNoAuthInfo(noAuthInfo);
        }

        private void setNoAuthInfo(AuthCommandStatus noAuthInfo) {
            mNoAuthInfo = noAuthInfo;
        }

        @NonNull
        public AuthCommandStatus getNoAuthInfo() {
            return mNoAuthInfo;
        }
    }
}
