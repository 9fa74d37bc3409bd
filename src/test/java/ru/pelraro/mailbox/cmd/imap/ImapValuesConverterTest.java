/*
 * Checks ImapValuesConverter, which packs a folder id and a message UID into one string id and
 * reads them back. It also turns a javax.mail message into the app's MailMessage list entry,
 * carrying over addresses, subject and read and flag state.
 */
package ru.pelraro.mailbox.cmd.imap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.content.MailMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Under the app as it starts, which sets javax.mail up before any of its classes load. */
@RunWith(RobolectricTestRunner.class)
public class ImapValuesConverterTest {

    /**
     * JUnit creates the test class once per test method, so each test gets its own converter.
     */
    private final ImapValuesConverter mConverter = new ImapValuesConverter();

    @Test
    public void messageIdCarriesFolderAndUid() {
        // Round trip: folder 950 and UID 42 must come back unchanged from the built id.
        String id = mConverter.toMessageId(950L, 42L);

        assertTrue(mConverter.isValid(id));
        assertEquals(950L, mConverter.getFolderId(id));
        assertEquals(42L, mConverter.getUid(id));
        // Ids not in the converter's own form are reported invalid, and null is reported invalid
        // rather than throwing.
        assertFalse(mConverter.isValid("1a2b3c"));
        assertFalse(mConverter.isValid(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void serverIdsOfOtherTransportsAreRejected() {
        // An id in another transport's form is refused with IllegalArgumentException instead of
        // yielding a UID.
        mConverter.getUid("15870000000000000123");
    }

    @Test
    public void listEntryTakesEnvelopeAndFlags() throws Exception {
        // A MimeMessage with no session is enough here, since only headers and flags are set and
        // read.
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        message.setFrom(new InternetAddress("ann@example.com", "Ann"));
        message.setRecipients(Message.RecipientType.TO, "bob@example.com, eve@example.com");
        message.setSubject("Hello");
        message.setSentDate(new Date(1000000L));
        message.setFlag(Flags.Flag.FLAGGED, true);

        // Folder 0 and UID 7 give the id "0:0000000007": the folder, a colon, then the UID
        // zero-padded to ten digits.
        MailMessage mailMessage = mConverter.toMailMessage(message, 0L, 7L, "me@example.com");

        assertEquals("0:0000000007", mailMessage.getId());
        // The sender's personal name and address are joined as "Name <address>".
        assertEquals("Ann <ann@example.com>", mailMessage.getFrom());
        // Several TO recipients come back as one comma-separated string, in the order they were
        // set.
        assertEquals("bob@example.com, eve@example.com", mailMessage.getTo());
        assertEquals("Hello", mailMessage.getSubject());
        // no \Seen flag: the message is unread
        assertTrue(mailMessage.isUnread());
        // The FLAGGED flag on the message carries over to isFlagged.
        assertTrue(mailMessage.isFlagged());
    }
}
