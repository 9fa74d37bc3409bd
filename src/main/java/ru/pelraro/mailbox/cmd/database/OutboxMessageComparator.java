/*
 * Orders outbox messages by send date, earliest first, with messages whose date is zero after all
 * dated ones; equal dates, including two zeros, fall back to id in descending order.
 */
package ru.pelraro.mailbox.cmd.database;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

public class OutboxMessageComparator implements Serializable, Comparator<MailMessage> {

    private static final long serialVersionUID = 763598691710242967L;

    @Override
    public int compare(MailMessage message1, MailMessage message2) {
        long sendDate1 = message1.getSendDate();
        long sendDate2 = message2.getSendDate();
        // For dates 5, 0 and 3 the order is 3, 5, 0.
        if (sendDate1 == sendDate2) {
            return message2.getId().compareTo(message1.getId());
        } else if (sendDate1 == 0) {
            return 1;
        } else if (sendDate2 == 0) {
            return -1;
        } else if (sendDate1 < sendDate2) {
            return -1;
        }
        return 1;
    }

}
