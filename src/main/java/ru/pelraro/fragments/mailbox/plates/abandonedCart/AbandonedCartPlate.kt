package ru.pelraro.fragments.mailbox.plates.abandonedCart

import android.os.Bundle
import ru.pelraro.mailbox.content.MetaMailRuBill

/**
 * Presenter of the abandoned-cart plate: a reminder above a mail about a purchase left unpaid.
 */
interface AbandonedCartPlate {

    fun load()

    fun checkBill(bill: MetaMailRuBill): Boolean

    fun onToggleClick()

    fun onBuyClick()

    fun onShowOrderClick()

    fun onFindOutMoreClick()

    fun saveState(out: Bundle)

    fun restoreState(state: Bundle)

    /**
     * The plate's view side, driven by the presenter.
     */
    interface AbandonedCartData {

        val isVisible: Boolean

        val isExpanded: Boolean

        fun show(model: CartState)

        fun expand()

        fun collapse()

        fun openPayment(url: String, showOrderUrl: String)

        fun openOrder(url: String)
    }

    /**
     * Gives the presenter the bill and the id of the mail it came with.
     */
    interface AbandonedCartListener {

        val bill: MetaMailRuBill?

        val messageId: String
    }
}
