package ru.pelraro.mailbox.content;

import java.io.Serializable;

import ru.pelraro.fragments.adapter.AttachItem;

/**
 * What the message view shows of any attachment kind: a mail attachment, a link, a cloud file.
 */
public interface AttachInformation extends Serializable, AttachItem {

    String getId();

    String getFullName();

    long getFileSizeInBytes();

    String getContentType();

    String getDownloadLink();
}
