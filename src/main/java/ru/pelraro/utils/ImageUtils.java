/*
 * Wraps streams so the bytes passing through them are counted. Each input type sits on a private
 * CountingInputStream placed directly on the source, so the reported count is of bytes pulled from
 * the source, whether or not the data is then unzipped. On the output side, one stream forwards
 * and counts, and the other only counts.
 */
package ru.pelraro.utils;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Streams that count the bytes going through them (traffic statistics, image sizes).
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Counts the bytes read from the wire.
     */
    public abstract static class StatisticalInputStream extends FilterInputStream {

        protected StatisticalInputStream(InputStream in) {
            super(in);
        }

        public abstract long getByteCount();
    }

    public static class PlainStatisticalInputStream extends StatisticalInputStream {

        private final CountingInputStream mCounter;

        /**
         * Chains to the private constructor so that one counter instance can be passed to super
         * and also kept in the field; a single constructor cannot keep it before super returns.
         */
        public PlainStatisticalInputStream(InputStream in) {
            this(new CountingInputStream(in));
        }

        private PlainStatisticalInputStream(CountingInputStream counter) {
            super(counter);
            mCounter = counter;
        }

        @Override
        public long getByteCount() {
            return mCounter.mCount;
        }
    }

    /**
     * Unzips a gzip body; the count is of the compressed bytes, the ones that crossed the wire.
     */
    public static class GzipStatisticalInputStream extends StatisticalInputStream {

        private final CountingInputStream mCounter;

        public GzipStatisticalInputStream(InputStream in) throws IOException {
            this(new CountingInputStream(in));
        }

        private GzipStatisticalInputStream(CountingInputStream counter) throws IOException {
            // GZIPInputStream reads and checks the gzip header here, so construction can throw
            // IOException and the count already includes the header bytes.
            super(new GZIPInputStream(counter));
            mCounter = counter;
        }

        @Override
        public long getByteCount() {
            // The inflater pulls compressed input in buffered chunks, so this count can run ahead
            // of the bytes inflated so far.
            return mCounter.mCount;
        }
    }

    private static class CountingInputStream extends FilterInputStream {

        private long mCount;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A -1 end-of-stream result is not counted.
            if (b >= 0) {
                mCount++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // FilterInputStream.read(byte[]) also lands here, so whole-buffer reads are counted
            // too; the -1 end result and 0 add nothing.
            int read = super.read(buffer, offset, length);
            if (read > 0) {
                mCount += read;
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // Skipped bytes were consumed from the source, so they count like read ones.
            mCount += skipped;
            return skipped;
        }
    }

    /**
     * Counts the bytes written through to the wrapped stream.
     */
    public static class StatisticalOutputStream extends FilterOutputStream {

        private long mCount;

        public StatisticalOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mCount++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Writing the range straight to out avoids FilterOutputStream's byte-at-a-time
            // default; the count follows the write, so a write that throws adds nothing.
            out.write(buffer, offset, length);
            mCount += length;
        }

        public long getByteCount() {
            return mCount;
        }
    }

    /**
     * Discards what is written and only counts it.
     */
    public static class CountingOutputStream extends OutputStream {

        private long mSize;

        @Override
        public void write(int b) {
            mSize++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            // Adds length as given; the buffer itself is never read.
            mSize += length;
        }

        public long getSize() {
            return mSize;
        }
    }
}
