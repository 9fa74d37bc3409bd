package ru.pelraro.ui;

/**
 * Reply, reply all and forward asked for the mail on screen.
 */
public interface ReplyActionsListener {

    void onReplyClicked();

    void onReplyAllClicked();

    void onForwardClicked();
}
