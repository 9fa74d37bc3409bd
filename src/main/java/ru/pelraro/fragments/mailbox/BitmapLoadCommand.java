/*
 * Decodes an image file into a Bitmap as a Command that runs on the executor registered as
 * FILE_IO. The caller passes a Params with a path and sample size, and onExecute hands back a
 * Result wrapping the decoded bitmap.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDecoder;

class BitmapLoadCommand extends Command {

    public static class Params {
        private final int sampleSize;
        private final String path;

        public Params(int sampleSize, String path) {
            this.sampleSize = sampleSize;
            this.path = path;
        }
    }

    public static class Result {
        private final Bitmap bitmap;

        public Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Context context;

    public BitmapLoadCommand(Context context, Params params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors codeExecutors) {
        // Decoding is routed to the single executor registered under FILE_IO instead of the
        // default one.
        return codeExecutors.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected Object onExecute(CommandExecutors codeExecutors) {
        return loadBitmap(codeExecutors);
    }

    protected Result loadBitmap(CommandExecutors codeExecutors) {
        Bitmap bitmap = null;
        // A null path gives a Result holding a null bitmap instead of an error.
        if (((Params) getParams()).path != null) {
            try {
                // getParams is cast back to Params on each read, and the same sampleSize goes into
                // both size arguments of the decoder.
                bitmap = BitmapDecoder.decodeFile(((Params) getParams()).path, ((Params) getParams()).sampleSize,
                        ((Params) getParams()).sampleSize);
            } catch (DecodeBitmapFileMemoryError.HolderException e) {
                // A memory failure while decoding is rethrown as whatever the holder's builder
                // builds from this command's context, which is why the command keeps a Context.
                throw e.getBuilder().build(context);
            }
        }
        return new Result(bitmap);
    }
}
