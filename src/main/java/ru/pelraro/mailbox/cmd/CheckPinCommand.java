/*
 * Checks an entered pin against the stored one through PinStorage and returns the CheckPinStatus
 * it reports.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;

/**
 * Compares an entered pin with the stored one; the result says whether it matched.
 */
public class CheckPinCommand extends Command<PinCode, CheckPinStatus> {

    private final PinStorage mPinStorage;

    public CheckPinCommand(PinStorage pinStorage, PinCode inputCode) {
        super(inputCode);
        mPinStorage = pinStorage;
    }

    @Nullable
    @Override
    protected CheckPinStatus onExecute(CommandExecutors executors) {
        return mPinStorage.checkPin(getParams());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Runs on the shared single "IPC" executor, so a pin check waits its turn behind other
        // commands queued there instead of running alongside them.
        return executors.getSingleCommandExecutor("IPC");
    }
}
