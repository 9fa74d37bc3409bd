package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a preview image by its url with the account's session. The size asked for goes in the
 * query. Given an output stream, the image is copied into it as it arrives (the caller owns the
 * stream) and the result is the number of bytes copied; without one the bytes are kept in the
 * response and their count is the result.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadPreviewCommand")
public class LoadPreviewCommand extends LegacyServerCommand<LoadPreviewCommand.Params, Long> {

    private static final int CHUNK_SIZE = 16 << 10;

    private final OutputStream mOutputStream;
    private long mCopied;

    public LoadPreviewCommand(Context context, Params params) {
        this(null, context, params);
    }

    public LoadPreviewCommand(OutputStream os, Context context, Params params) {
        super(context, params);
        mOutputStream = os;
    }

    /**
     * The preview url with the query this request built (size, session, platform params); a url
     * without a host is taken as a path on the mail host.
     */
    @NonNull
    @Override
    protected Uri onPrepareUrl(Uri.Builder docBuilder) throws NetworkCommand.BadSessionException {
        Uri built = docBuilder.build();
        Uri preview = Uri.parse(getParams().getId());
        if (!preview.isAbsolute()) {
            return built.buildUpon().appendEncodedPath(getParams().getId()).build();
        }
        Uri.Builder result = preview.buildUpon();
        for (String name : built.getQueryParameterNames()) {
            result.appendQueryParameter(name, built.getQueryParameter(name));
        }
        return result.build();
    }

    @Override
    protected boolean isStringResponse() {
        return false;
    }

    @Override
    protected byte[] getResponseData(InputStream inputStream) throws IOException {
        if (mOutputStream == null) {
            return super.getResponseData(inputStream);
        }
        byte[] chunk = new byte[CHUNK_SIZE];
        int read;
        while (!isCancelled() && (read = inputStream.read(chunk)) != -1) {
            mOutputStream.write(chunk, 0, read);
            mCopied += read;
        }
        mOutputStream.flush();
        return new byte[0];
    }

    @NonNull
    @Override
    protected Long onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        return mOutputStream == null ? (long) response.getDataLength() : mCopied;
    }

    public static class Params extends ServerCommandParams {

        private final String mId;

        /**
         * A size of 0 is left out of the query, which asks for the full image.
         */
        @Param(httpMethod = HttpMethod.GET, paramName = "width")
        private final Integer mWidth;

        @Param(httpMethod = HttpMethod.GET, paramName = "height")
        private final Integer mHeight;

        public Params(MailboxContext mailboxContext, String id, int width, int height) {
            super(mailboxContext);
            mId = id;
            mWidth = width > 0 ? width : null;
            mHeight = height > 0 ? height : null;
        }

        public String getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            return (mId == null ? that.mId == null : mId.equals(that.mId))
                    && (mWidth == null ? that.mWidth == null : mWidth.equals(that.mWidth))
                    && (mHeight == null ? that.mHeight == null : mHeight.equals(that.mHeight));
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mId != null ? mId.hashCode() : 0);
            result = 31 * result + (mWidth != null ? mWidth : 0);
            return 31 * result + (mHeight != null ? mHeight : 0);
        }
    }
}
