package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import java.util.Collection;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A letter queued for sending: addressing, bodies, attachments, the kind of send, and the
 * message it answers or forwards (the linked message).
 */
public interface SendMessageParams {

    String getGeneratedParamId();

    String getBundleMessageId();

    /**
     * The id of the message this letter replies to, forwards or replaces as a draft.
     */
    String getSendingModeMessageId();

    String getMessageBodyPlain();

    String getMessageBodyHtml();

    String getSubject();

    String getCc();

    String getBcc();

    String getTo();

    boolean isHasInlineAttaches();

    String getFrom();

    SendMessageType getSendMessageType();

    SendMessageReason getSendMessageReason();

    Collection<AttachPersistInfo> getAttachInfos();

    Collection<RemovedAttachedFileIndex> getRemovedAttachedFileIndexes();

    String getLogin();

    SendMessageState getState();

    /**
     * A new editor over the stored attachment state, one for each send.
     */
    AttachmentsEditor createAttachmentsEditor();

    long getSendDate();

    MailItemTransactionCategory getTransactionCategory();

    @Nullable
    String getLinkedHtmlBody();

    @Nullable
    String getLinkedAttachMetadata();

    @Nullable
    String getLinkedTo();

    @Nullable
    String getLinkedCc();

    @Nullable
    String getLinkedBcc();

    long getLinkedDate();

    @Nullable
    String getLinkedFromFull();

    String getLinkedFrom();

    String getLinkedSubject();

    String getLinkedHtmlBodyPlain();

    @Nullable
    String getHtmlBodyFactory();
}
