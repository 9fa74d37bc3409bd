/*
 * Immutable data for one receipt plate, including button settings and the initial expanded state.
 */
package ru.pelraro.fragments.mailbox.plates.receipt

import android.support.annotation.StringRes

data class ReceiptViewModel(
        val amount: String, val account: String,
        val period: String?, val payer: String?,
        val enableShowReceiptButton: Boolean,
        @StringRes val showReceiptButtonText: Int,
        val showExpanded: Boolean) {

    companion object
}
