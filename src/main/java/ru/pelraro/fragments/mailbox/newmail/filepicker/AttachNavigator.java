package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * The sources a new message's attachments can be taken from.
 */
public interface AttachNavigator {

    /**
     * @param extras the items already chosen, shown selected in the gallery
     */
    void attachFromGallery(Serializable extras);

    void attachFromCamera();

    void attachFromFile();

    void attachFromAnotherApp();

    void attachMoneyTransfer(String accountLogin, String mailMeSub);

    void attachFromCloud();

    /**
     * Hands over the data a source returned.
     */
    void attachIntent(@Nullable Intent data);
}
