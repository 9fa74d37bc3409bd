/*
 * Uploads a log text and a description as two multipart parts to the crash-upload path in ApiPath.
 * The scheme and host come from the string resources named in CommandInfo. Progress callbacks
 * reach observers as UploadProgress only while the command is not cancelled. The server's reply is
 * never parsed, so any response becomes a NoOpCommand result. The request carries no session and
 * no platform parameters.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CommandDescriptor;
import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.utils.streams.CharsetStringBody;

@CommandInfo(name = "hockeyapp_cmd", schemeResId = R.string.hockeyapp_default_scheme, hostResId = R.string.hockeyapp_default_host)
@ApiPath(value = { "api", "2", "apps", "{key}", "crashes", "upload" })
public class HockeyappAssertReportCommand extends MultipartRequestCommand {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public HockeyappAssertReportCommand(Context context, HockeyappAssertReportParams params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        return processUploadResponse(response);
    }

    @NonNull
    @Override
    protected CommandDescriptor getReusePolicy() {
        // Uses the default descriptor for deciding whether a running command can be reused.
        return new CommandDescriptor.DefaultCommandDescriptor();
    }

    @Override
    protected void addParts(MultipartEntityBuilder multipartEntityBuilder) throws IOException {
        // The log is encoded as UTF-8 bytes, and "log" serves as both the part name and the file
        // name.
        multipartEntityBuilder.addBinaryBody("log", ((HockeyappAssertReportParams)getParams()).getLog().getBytes(UTF8_CHARSET), ContentType.MULTIPART_FORM_DATA, "log");
        // The description part goes through CharsetStringBody with the same UTF-8 charset, with
        // "description" as part and file name.
        multipartEntityBuilder.addBinaryBody("description", new CharsetStringBody(((HockeyappAssertReportParams)getParams()).getDescription(), UTF8_CHARSET), ContentType.MULTIPART_FORM_DATA, "description");
    }

    @Override
    protected void onProgress(long total, long loaded, long size) {
        if (!isCancelled()) {
            // Only loaded and size are passed on, and total is dropped. For example, loaded 512 of
            // size 2048 gives UploadProgress(512, 2048).
            notifyObservers(new UploadProgress(loaded, size));
        }
    }

    @NonNull
    protected NoOpCommand processUploadResponse(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        // The response is ignored, so every upload that reaches post-execution ends in a plain
        // NoOpCommand.
        return new NoOpCommand();
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    // Left empty, so no session is attached to the upload connection.
    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
    }

    public static class UploadProgress  {
        final long transferred, total;

        private UploadProgress(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }
    }

}
