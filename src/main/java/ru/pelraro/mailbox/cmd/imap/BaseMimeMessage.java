package ru.pelraro.mailbox.cmd.imap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Copy of a built message that keeps its own Message-ID when saved, so the copy sent over SMTP and
 * the one put into the sent folder carry the same id.
 */
class BaseMimeMessage extends MimeMessage {

    public BaseMimeMessage(MimeMessage message) {
        // the copy needs no session: it is only written out again
        super((Session) null);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            message.writeTo(bos);
            parse(new ByteArrayInputStream(bos.toByteArray()));
            saved = true;
        } catch (IOException | MessagingException e) {
            throw new IllegalArgumentException("message can not be copied", e);
        }
    }

    @Override
    protected void updateMessageID() throws MessagingException {
        if (getMessageID() == null) {
            super.updateMessageID();
        }
    }
}
