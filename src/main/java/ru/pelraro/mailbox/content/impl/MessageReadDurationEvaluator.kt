/*
 * Converts a message read time in milliseconds into an analytics bucket string. Times under 3 s
 * set the abort flag and return an empty string. Other times are rounded up to whole seconds; 11
 * to 120 s round up to a multiple of 10, and longer times become "over 120".
 */
package ru.pelraro.mailbox.content.impl

import ru.pelraro.analytics.AnalyticsEvaluator

class MessageReadDurationEvaluator : AnalyticsEvaluator<Long> {

    /**
     * Once set, the flag stays true for the life of the instance; nothing resets it.
     */
    private var abort: Boolean = false

    override fun evaluate(millis: Long): String {
        if (millis < 3000) {
            abort = true
            return ""
        }
        // Rounds up, so 3001 ms becomes 4 seconds.
        val seconds = Math.ceil(millis / 1000.0).toLong()
        if (seconds > 120) {
            return "over 120"
        }
        val roundAttentionTime: Long = 10
        if (seconds > roundAttentionTime) {
            // Example: 47 s has a remainder of 7 and reports "50", while 50 s reports "50"
            // unchanged.
            val reminder = seconds % roundAttentionTime
            return if (reminder > 0) {
                (seconds - reminder + roundAttentionTime).toString()
            } else {
                seconds.toString()
            }
        }
        if (seconds > 3) {
            return seconds.toString()
        }
        // Here millis is exactly 3000 ms, so seconds is 3, and the result is reported as "4".
        return if (millis == 3000L) {
            (seconds + 1).toString()
        } else ""
    }

    fun abort(): Boolean {
        return abort
    }

    companion object {
        const val CLASS_NAME = "ru.pelraro.mailbox.content.impl.MessageReadDurationEvaluator"
    }
}
