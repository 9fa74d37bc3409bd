/*
 * Checks MailMessage's natural order, in which ids sort descending and messages without an id come
 * last. It also checks that SortedUniqueList treats two messages with the same id but different
 * accounts as distinct.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.cache.SortedUniqueList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailMessageOrderTest {

    @Test
    public void messagesSortNewestIdFirstAndIdlessLast() {
        List<MailMessage> messages = new ArrayList<>();
        messages.add(message("100"));
        messages.add(message(null));
        messages.add(message("300"));
        messages.add(message("200"));

        // Sorting uses MailMessage's own compareTo, since no comparator is given.
        Collections.sort(messages);

        // The expected order is 300, 200, 100, then the message whose id is null.
        assertEquals("300", messages.get(0).getId());
        assertEquals("200", messages.get(1).getId());
        assertEquals("100", messages.get(2).getId());
        assertNull(messages.get(3).getId());
    }

    @Test
    public void anIndexKeepsTheLettersOfTwoAccountsThatShareAServerId() {
        // Both letters carry the same id, "0:0000000001", and only their account names differ.
        MailMessage first = message("0:0000000001");
        first.setAccountName("olga@imap.test");
        MailMessage second = message("0:0000000001");
        second.setAccountName("oleg@imap.test");
        SortedUniqueList<MailMessage> flagged = new SortedUniqueList<>();

        flagged.add(first);
        flagged.add(second);

        // If uniqueness looked at the id alone, the second add would be dropped and the size would
        // be 1.
        assertEquals(2, flagged.size());
    }

    /**
     * Sets only the id; every other field keeps MailMessage's defaults.
     */
    private static MailMessage message(String id) {
        MailMessage message = new MailMessage();
        message.setId(id);
        return message;
    }
}
