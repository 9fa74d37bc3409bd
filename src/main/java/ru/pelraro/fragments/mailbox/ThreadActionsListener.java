package ru.pelraro.fragments.mailbox;

public interface ThreadActionsListener {

    void onRefresh();
    void onDelete();
    void onMarkSeen();
}
