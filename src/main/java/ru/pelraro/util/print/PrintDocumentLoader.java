package ru.pelraro.util.print;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.support.annotation.WorkerThread;

import com.my.mail.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.util.loader.LoaderFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes the document of a print adapter as an A4 PDF file into the attachments storage
 * directory, named after the given name. The adapter is driven on the main thread while the
 * loader's thread waits for it.
 */
@LogConfig(logLevel = Level.D, logTag = "PrintDocumentLoader")
public class PrintDocumentLoader implements LoaderFactory {

    private static final Log LOG = Log.getLog(PrintDocumentLoader.class);

    static final long TIMEOUT_SECONDS = 60;
    private static final int MAX_NAME_LENGTH = 100;

    private final Activity mActivity;
    private final PrintDocumentAdapter mAdapter;

    public PrintDocumentLoader(Activity activity, PrintDocumentAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    @WorkerThread
    @Override
    public String load(Context context, String name) {
        File directory = AttachStorageManager.from(context).getRootDir();
        File file = createFile(directory, name);
        if (mActivity != null && write(file)) {
            return context.getString(R.string.file_saved_in_folder, directory.getAbsolutePath());
        }
        file.delete();
        return context.getString(R.string.operation_unsuccess);
    }

    /**
     * Characters a file name can't hold become "_"; an existing file is not overwritten: "name.pdf"
     * becomes "name (1).pdf" and so on.
     */
    static File createFile(File directory, String name) {
        String base = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.isEmpty()) {
            base = "mail";
        }
        if (base.length() > MAX_NAME_LENGTH) {
            base = base.substring(0, MAX_NAME_LENGTH);
        }
        File file = new File(directory, base + ".pdf");
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + " (" + i + ").pdf");
        }
        return file;
    }

    private boolean write(File file) {
        final ParcelFileDescriptor descriptor;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException e) {
            LOG.e("Can't open " + file, e);
            return false;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean();
        final CancellationSignal cancellation = new CancellationSignal();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.onStart();
                mAdapter.onLayout(null, createAttributes(), cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        mAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, cancellation,
                                new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override
                                    public void onWriteFinished(PageRange[] pages) {
                                        finish(true);
                                    }

                                    @Override
                                    public void onWriteFailed(CharSequence error) {
                                        LOG.e("Write failed: " + error);
                                        finish(false);
                                    }

                                    @Override
                                    public void onWriteCancelled() {
                                        finish(false);
                                    }
                                });
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        LOG.e("Layout failed: " + error);
                        finish(false);
                    }

                    @Override
                    public void onLayoutCancelled() {
                        finish(false);
                    }
                }, new Bundle());
            }

            private void finish(boolean written) {
                mAdapter.onFinish();
                success.set(written);
                done.countDown();
            }
        });
        try {
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                cancellation.cancel();
            }
        } catch (InterruptedException e) {
            cancellation.cancel();
            Thread.currentThread().interrupt();
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                LOG.w("Can't close " + file, e);
            }
        }
        return success.get();
    }

    static PrintAttributes createAttributes() {
        return new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
    }
}
