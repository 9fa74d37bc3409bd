/*
 * Rounds a message count up into coarse buckets and returns the bucket as a string for analytics.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.analytics.AnalyticsEvaluator;

public class MailsOperationCountEvaluator implements AnalyticsEvaluator<Integer> {

    public static final String CLASS_NAME = "ru.pelraro.mailbox.content.impl.MailsOperationCountEvaluator";

    @Override
    public String evaluate(Integer parameter) {
        // Unboxing throws NullPointerException for a null parameter.
        int messageCount = parameter;
        if(messageCount > 1000) {
            return "1001";
        }
        // Counts from 101 to 1000 round up to a multiple of 50, and counts from 11 to 100 round up
        // to a multiple of 10. Examples: 137 gives 150, 1000 stays 1000, 23 gives 30 and 40 stays
        // 40. Counts above 1000 all give 1001, negatives give -1, and 0 to 10 pass through
        // unchanged.
        if (messageCount > 100) {
            return (messageCount % 50 > 0) ? Integer.toString((messageCount / 50 + 1) * 50) : parameter.toString();
        } else if (messageCount > 10) {
            return (messageCount % 10 > 0) ? Integer.toString((messageCount / 10 + 1) * 10) : parameter.toString();
        } else if (messageCount < 0) {
            return "-1";
        } else {
            return parameter.toString();
        }
    }

    /**
     * Always returns false.
     */
    public boolean abort() {
        return false;
    }
}
