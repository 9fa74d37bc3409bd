package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Runs the step that opens an attach source, or takes the data a source returned.
 */
public interface AttachPicker {

    /**
     * @param data   what a source returned; null when a source is being opened
     * @param action the step opening a source; null when data is handed back
     */
    void process(@Nullable Intent data, @Nullable FilePicker.Action action);
}
