package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

/**
 * Lets an object accept and report an id generated for it elsewhere.
 */
public interface RawId<T> {
    void setGeneratedId(@NonNull T id);

    T getGeneratedId();
}
