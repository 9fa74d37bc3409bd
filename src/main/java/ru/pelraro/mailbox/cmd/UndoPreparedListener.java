package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Hears the life of an undo: ready to be offered, dropped, or run. Kept in fragment arguments,
 * so it is Serializable.
 */
public interface UndoPreparedListener extends Serializable {

    void onUndoPrepared();

    void onUndoCancelled();

    void onUndoRun(@NonNull Context context);
}
