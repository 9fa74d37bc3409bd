/*
 * Builds click listeners for actions on mail items: marking or unmarking by a MarkOperation,
 * archiving, deleting, marking spam or not spam, and moving, each given a message string, plus
 * listeners for a sender, recipient, subject, tag path or email address.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.cmd.MarkOperation;

public interface MarkListenerFactory {

    public View.OnClickListener createMarkListener(MarkOperation markOperation, String message);

    public View.OnClickListener createUnmarkListener(MarkOperation markOperation, String message);

    public View.OnClickListener createArchiveListener(String message);

    public View.OnClickListener createDeleteListener(String message);

    public View.OnClickListener createSpamListener(String message);

    public View.OnClickListener createUnspamListener(String message);

    public View.OnClickListener createMoveListener(String message);

    public View.OnClickListener createSenderListener(String senderEmail);

    public View.OnClickListener createRecipientListener(String senderEmail);

    public View.OnClickListener createSubjectListener(String subject);

    public View.OnClickListener createTagListener(String path);

    public View.OnClickListener createEmailListener(String email);
}
