/*
 * Uploads a local image as the account avatar through a multipart request. addParts turns the
 * params' path into a File and attaches it as one "file" part. While the body is sent, onProgress
 * passes the loaded and total byte counts to the optional listener. The reply's body.url becomes
 * the result. A bad-request answer goes through toError: a reason the server names and toError
 * knows becomes a ChangeAvatarError, and anything else falls back to the default bad-request
 * handling.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Uploads a new avatar image (a file path or file:// uri) as multipart form data, telling the
 * listener how much of the body is sent. The result is the avatar's new url; a refused image ends
 * as an ERROR carrying the ChangeAvatarError the server named.
 */
@ApiPath(value = {"api", "v1", "user", "avatar"})
@Authorization(name = MailAuthorization.TORNADO_MPOP, type = MailAuthorization.MailAuthorizationType.class)
@LogConfig(logLevel = Level.D, logTag = "ChangeAvatarCommand")
public class ChangeAvatarCommand extends MultipartRequestCommand<ChangeAvatarCommand.Params, String> {

    // May be null; onProgress checks it before each call.
    private final ProgressListener<Progress> mProgressListener;

    public ChangeAvatarCommand(Context context, Params params, ProgressListener<Progress> progressListener) {
        super(context, params);
        mProgressListener = progressListener;
    }

    @Override
    protected void addParts(MultipartEntityBuilder builder) throws IOException {
        File file = getParams().getFile();
        // isFile is false both for a missing path and for a directory, so either one fails with an
        // IOException before any byte is sent.
        if (!file.isFile()) {
            throw new IOException("no avatar file " + file);
        }
        builder.addBinaryBody("file", file, ContentType.create("image/*"), file.getName());
    }

    @Override
    protected void onProgress(long total, long loaded, long size) {
        if (mProgressListener != null) {
            mProgressListener.updateProgress(new Progress(loaded, size));
        }
    }

    @Override
    protected String onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // Expects {"body":{"url":...}}; a missing body or url, or text that is not JSON,
            // raises JSONException, which is rethrown as PostExecuteException.
            return new JSONObject(response.getText()).getJSONObject("body").getString("url");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand<Params, String>.ResponseDelegate getCustomDelegate() {
        return new ResponseHandler() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject content) {
                JSONObject body = content.optJSONObject("body");
                // A missing body is passed as the empty string, which toError maps to null, so the
                // default handling applies.
                ChangeAvatarError error = toError(body == null ? "" : body.optString("error"));
                return error == null ? super.onBadRequest(content) : new CommandStatus.ERROR<>(error);
            }
        };
    }

    // Returns null for any string outside the three known codes, null and empty included; the
    // handler reads null as "not an avatar error".
    static ChangeAvatarError toError(String error) {
        if ("photo_too_small".equals(error)) {
            return ChangeAvatarError.PHOTO_TOO_SMALL;
        } else if ("unknown_format".equals(error)) {
            return ChangeAvatarError.UNKNOWN_FORMAT;
        } else if ("size_limit_exceeded".equals(error)) {
            return ChangeAvatarError.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
        }
        return null;
    }

    public static class Params extends ServerCommandParams {

        private final String mFilePath;

        public Params(MailboxContext mailboxContext, String filePath) {
            super(mailboxContext);
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }

        File getFile() {
            Uri uri = Uri.parse(mFilePath);
            return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : new File(mFilePath);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && java.util.Objects.equals(mFilePath, ((Params) o).mFilePath);
        }

        @Override
        public int hashCode() {
            // Mixes the parent hash with the path hash, the same fields equals compares.
            return 31 * super.hashCode() + java.util.Objects.hashCode(mFilePath);
        }
    }

    /**
     * Bytes of the upload sent so far, of the total (-1 when not known).
     */
    public static class Progress {
        private final long mProgress;
        private final long mTotal;

        public Progress(long progress, long total) {
            mProgress = progress;
            mTotal = total;
        }

        public long getProgress() {
            return mProgress;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
