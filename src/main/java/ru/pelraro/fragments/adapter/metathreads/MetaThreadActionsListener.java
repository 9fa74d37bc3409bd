package ru.pelraro.fragments.adapter.metathreads;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * What the user does with a meta thread row: opens it, opens or closes its quick actions, marks it
 * read or moves it to the bin.
 */
public interface MetaThreadActionsListener {

    void onClick(@NonNull MetaThread thread);

    void onActionsOpened(@NonNull MetaThread thread);

    void onActionsClosed(@NonNull MetaThread thread);

    void onMarkRead(@NonNull MetaThread thread);

    void onMoveToBin(@NonNull MetaThread thread);
}
