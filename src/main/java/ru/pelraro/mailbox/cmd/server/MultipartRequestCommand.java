package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.Observable;
import ru.pelraro.mailbox.cmd.ProgressListener;

/**
 * A POST request whose body is multipart/form-data: the subclass adds the parts. While the body
 * is written, onProgress hears each written chunk and observers may be told of the progress.
 */
public abstract class MultipartRequestCommand<P extends BaseParams, T> extends PostServerRequest<P, T> implements Observable<Object> {

    private final List<ProgressListener<Object>> mObservers = new CopyOnWriteArrayList<>();

    public MultipartRequestCommand(Context context, P params) {
        super(context, params);
    }

    protected abstract void addParts(MultipartEntityBuilder multipartEntityBuilder) throws IOException;

    /**
     * Called after each chunk of the body is written.
     *
     * @param total  bytes of this chunk
     * @param loaded bytes of the body written so far
     * @param size   bytes of the whole body, or -1 when not known
     */
    protected void onProgress(long total, long loaded, long size) {
    }

    @Override
    protected HttpEntity createPostEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        addParts(builder);
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection urlConnection, HttpEntity entity) throws IOException {
        // The boundary is in the content type, which must be set before the connection opens.
        urlConnection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        final long size = entity.getContentLength();
        if (size >= 0) {
            urlConnection.setFixedLengthStreamingMode(size);
        }
        OutputStream out = getOutputStream(urlConnection);
        try {
            entity.writeTo(new FilterOutputStream(out) {

                private long mLoaded;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    mLoaded += len;
                    onProgress(len, mLoaded, size);
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    mLoaded++;
                    onProgress(1, mLoaded, size);
                }
            });
        } finally {
            out.flush();
            out.close();
        }
    }

    @Override
    public void addObserver(ProgressListener<Object> listener) {
        mObservers.add(listener);
    }

    @Override
    public void removeObserver(ProgressListener<Object> listener) {
        mObservers.remove(listener);
    }

    @Override
    public List<ProgressListener<Object>> getObservers() {
        return mObservers;
    }

    @Override
    public void notifyObservers(Object value) {
        for (ProgressListener<Object> observer : mObservers) {
            observer.updateProgress(value);
        }
    }
}
