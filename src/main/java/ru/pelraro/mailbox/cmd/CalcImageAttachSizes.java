package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Works out how large the picture attachments of a letter would be at each offered
 * {@link ScaleSize}: every picture at every size, one {@link CalcImageAttachSizeCommand} each.
 * The result is the {@link AttachScalesData}.
 */
public class CalcImageAttachSizes extends CommandGroup {

    private final MailboxContext mMailboxContext;
    private final AttachScalesData mData = new AttachScalesData();

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, ArrayList<MailAttacheEntry> entries) {
        mMailboxContext = mailboxContext;
        for (MailAttacheEntry entry : entries) {
            for (ScaleSize scaleSize : ScaleSize.values()) {
                addCommand(new CalcImageAttachSizeCommand(context,
                        new CalcImageAttachSizeCommand.CalcImageAttachSizeParams(entry, scaleSize)));
            }
        }
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof CalcImageAttachSizeCommand && result instanceof CalcImageAttachSizeCommand.ImageAttachSizeResult) {
            CalcImageAttachSizeCommand.CalcImageAttachSizeParams params = ((CalcImageAttachSizeCommand) command).getParams();
            mData.add(params.getAttachment(), params.getScaleSize(), (CalcImageAttachSizeCommand.ImageAttachSizeResult) result);
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        setResult(mData);
    }

    /**
     * The sizes a picture can be sent at: the longer side in pixels, or the picture as it is.
     */
    public enum ScaleSize {
        SMALL(640),
        MEDIUM(1280),
        LARGE(1920),
        ACTUAL(0);

        private final int mSize;

        ScaleSize(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }
    }

    /**
     * For each scale size: the bytes all pictures take, and the sample size of each picture.
     */
    public static class AttachScalesData {
        private final Map<ScaleSize, Double> mTotalSizes = new EnumMap<>(ScaleSize.class);
        private final Map<ScaleSize, Map<MailAttacheEntry, Integer>> mSampleSizes = new EnumMap<>(ScaleSize.class);

        synchronized void add(MailAttacheEntry entry, ScaleSize scaleSize, CalcImageAttachSizeCommand.ImageAttachSizeResult result) {
            Double total = mTotalSizes.get(scaleSize);
            mTotalSizes.put(scaleSize, (total == null ? 0d : total) + result.getSize());
            Map<MailAttacheEntry, Integer> samples = mSampleSizes.get(scaleSize);
            if (samples == null) {
                samples = new HashMap<>();
                mSampleSizes.put(scaleSize, samples);
            }
            samples.put(entry, result.getSampleSize());
        }

        public synchronized double getTotalSize(ScaleSize scaleSize) {
            Double total = mTotalSizes.get(scaleSize);
            return total == null ? 0d : total;
        }

        public synchronized int getSampleSize(ScaleSize scaleSize, MailAttacheEntry entry) {
            Map<MailAttacheEntry, Integer> samples = mSampleSizes.get(scaleSize);
            Integer sample = samples == null ? null : samples.get(entry);
            return sample == null ? 1 : sample;
        }

        /**
         * The sizes that make the pictures smaller than sending them as they are.
         */
        public synchronized List<ScaleSize> getUsefulScales() {
            List<ScaleSize> scales = new ArrayList<>();
            for (ScaleSize scaleSize : ScaleSize.values()) {
                if (scaleSize == ScaleSize.ACTUAL || getTotalSize(scaleSize) < getTotalSize(ScaleSize.ACTUAL)) {
                    scales.add(scaleSize);
                }
            }
            return Collections.unmodifiableList(scales);
        }
    }
}
