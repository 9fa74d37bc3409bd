/*
 * Binds a source and a destination helper to a Transfer strategy and runs it on each call. When no
 * Transfer was given, it returns a Failed result that wraps a NullPointerException inside a
 * TransferException instead of throwing.
 */
package ru.pelraro.mailbox.content.update;

import android.database.sqlite.SQLiteOpenHelper;

public class DataTransferrer<T extends SQLiteOpenHelper> {
    private final T mFrom;
    private final T mTo;
    private final Transfer<TransferResult, T> mTransfer;

    public DataTransferrer(T from, T to, Transfer<TransferResult, T> transfer) {
        mFrom = from;
        mTo = to;
        mTransfer = transfer;
    }

    public TransferResult transfer(ShrinkTerminationCondition terminationCondition) {
        if (mTransfer != null) {
            return mTransfer.transfer(mFrom, mTo, terminationCondition);
        } else {
            Exception exception = new NullPointerException("Transfer is not supplied");
            return new TransferResult.Failed(new TransferException(exception.getClass(), exception));
        }
    }

}
