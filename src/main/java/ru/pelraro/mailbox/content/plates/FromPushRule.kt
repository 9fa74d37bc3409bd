/*
 * Remembers in PeriodStorage the id of the message opened from a push, so a plate is allowed only
 * for that message until notifyShow is called.
 */
package ru.pelraro.mailbox.content.plates

import android.text.TextUtils

class FromPushRule(private val inMemoryStorage: PeriodStorage) {

    fun setOpenPushMessageId(messageId: String) {
        inMemoryStorage.putString(KEY_FIRST_FROM_PUSH, messageId)
    }

    fun notifyShow() {
        // Overwrites the stored id, so the message set earlier stops matching in canBeShown.
        inMemoryStorage.putString(KEY_FIRST_FROM_PUSH, "")
    }

    fun canBeShown(messageId: String): Boolean {
        // TextUtils.equals treats two nulls as equal and null against a string as unequal.
        return TextUtils.equals(inMemoryStorage.getString(KEY_FIRST_FROM_PUSH), messageId)
    }

    private companion object {

        private const val KEY_FIRST_FROM_PUSH = "message_from_push"
    }
}
