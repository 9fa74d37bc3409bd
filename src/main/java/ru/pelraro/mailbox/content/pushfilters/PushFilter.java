package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcelable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.Identifier;

/**
 * A switch for push notifications: a whole group of items of one type, or one item of it.
 */
public interface PushFilter extends Identifier<Long>, Parcelable, Serializable {

    /**
     * What the filtered items are.
     */
    enum Type {
        FOLDER,
        SERVICE
    }

    Type getFilterType();

    /**
     * True while pushes for the filtered items are on.
     */
    boolean getState();

    String getTitle();
}
