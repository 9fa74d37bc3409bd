/*
 * Decides whether a letter's bill qualifies for the abandoned-cart plate, and handles the plate's
 * clicks. load reads the bill from the listener and keeps it for the click handlers. When
 * checkBill passes, load asks the view to show a CartState whose expanded flag comes from the
 * internal bundle. That bundle carries the flag from restoreState to load and saveState, so
 * restoreState must run before load for a restored plate to open expanded. Each show, toggle and
 * click logs an AbandonedCart_Action event unless the context is a NonTrackingContext.
 */
package ru.pelraro.fragments.mailbox.plates.abandonedCart

import android.content.Context
import android.os.Bundle
import android.support.annotation.Keep
import com.my.mail.R
import ru.pelraro.analytics.Analytics
import ru.pelraro.analytics.AnalyticsTracker as AnalyticsProvider
import ru.pelraro.analytics.AnalyticsAware as NonTrackingContext
import ru.pelraro.mailbox.content.MetaMailRuBill
import ru.pelraro.util.log.Level
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate.AbandonedCartData
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate.AbandonedCartListener
import ru.pelraro.util.log.LogConfig

@LogConfig(logLevel = Level.D, logTag = "AbandonedCartViewPresenterImpl")
class AbandonedCartViewPresenterImpl(
        private val view: AbandonedCartData,
        private val infoProvider: AbandonedCartListener,
        private val context: Context) : AbandonedCartPlate {

    /**
     * Holds only the expanded flag between restoreState, load and saveState.
     */
    private val bundle = Bundle()

    private var bill: MetaMailRuBill? = null

    override fun load() {
        bill = infoProvider.bill
        // The field keeps the bill even when it fails the check, so the click handlers still see
        // it. A missing or failing bill shows nothing.
        val bill = bill?.takeIf { checkBill(it) } ?: return
        // The description fallback only satisfies the nullable type, because checkBill has already
        // rejected a null or blank description.
        showCart(CartState(bill.amount, bill.description ?: return,
                bundle.getBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED, false)))
    }

    /**
     * Every condition must hold: skin is exactly "promo", show is set, and amount, description,
     * both URLs and the receipt link are non-blank. For example, a "promo" bill with a blank
     * linkReceipt is rejected.
     */
    override fun checkBill(bill: MetaMailRuBill): Boolean {
        return with(bill) {
            if (skin != "promo") return false
            if (!show) return false
            if (amount.isBlank()) return false
            if (description.isNullOrBlank()) return false
            if (paymentURL.isBlank()) return false
            if (detailedURL.isBlank()) return false
            if (linkReceipt.isNullOrBlank()) return false
            return true
        }
    }

    @Analytics
    private fun showCart(cart: CartState) {
        view.show(cart)
        logAction("shown")
    }

    override fun onToggleClick() {
        if (view.isExpanded) {
            collapseCart()
        } else {
            expandCart()
        }
    }

    @Analytics
    private fun expandCart() {
        view.expand()
        logAction("viewExpanded")
    }

    @Analytics
    private fun collapseCart() {
        view.collapse()
        logAction("viewCollapsed")
    }

    @Analytics
    override fun onBuyClick() {
        bill?.let {
            openUrl(it.paymentURL)
        }
        // The event is logged even when no bill is loaded and nothing opens.
        logAction("buyButtonClicked")
    }

    @Analytics
    override fun onShowOrderClick() {
        bill?.linkReceipt?.let {
            view.openOrder(it)
        }
        logAction("showOrderClicked")
    }

    @Analytics
    override fun onFindOutMoreClick() {
        bill?.let {
            // Uses the same payment screen as the buy button, only with the detailed URL.
            openUrl(it.detailedURL)
        }
        logAction("findOutMoreClicked")
    }

    override fun saveState(out: Bundle) {
        // Only a visible plate refreshes the stored flag. Otherwise the last restored value is
        // written out, defaulting to false.
        if (view.isVisible) {
            bundle.putBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED, view.isExpanded);
        }
        out.putBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED,
                bundle.getBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED, false))
    }

    override fun restoreState(state: Bundle) {
        bundle.putBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED,
                state.getBoolean(EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED, false))
    }

    private fun openUrl(url: String) {
        var paymentURL = url
        // When this string resource is non-empty, it is appended after an "&"; for example,
        // "u?a=1" becomes "u?a=1&p".
        val getParameter = getContext().getString(R.string.pay_for_receipt_testing_get_parameter)
        if (getParameter.isNotEmpty()) {
            paymentURL += "&" + getParameter
        }
        // The receipt link is passed as the show-order URL, or an empty string when it is absent.
        val linkData = bill?.linkReceipt ?: ""
        view.openPayment(paymentURL, linkData)
    }

    // The message id is only sent with the detailed event, not with the basic one
    private fun logAction(action: String) {
        val context = getContext()
        val params = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        detailedParams["action"] = action
        params["action"] = action
        val company = getMerchantId()
        detailedParams["company"] = company
        params["company"] = company
        detailedParams["messageId"] = getMessageId()
        // For a NonTrackingContext both events are skipped, although the maps are still built.
        if (context !is NonTrackingContext) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("AbandonedCart_Action", params)
            tracker.logDetailedEvent("AbandonedCart_Action", detailedParams)
        }
    }

    @Keep
    private fun getMerchantId(): String {
        // Falls back to "unknown" when no bill is loaded or the bill has no merchant id.
        return bill?.merchantId ?: "unknown"
    }

    @Keep
    private fun getMessageId(): String {
        return infoProvider.messageId
    }

    @Keep
    private fun getContext() = context

    companion object {
        private const val EXTRA_IS_ABANDONED_CART_VIEW_CONTENT_EXPANDED = "extra_is_abandoned_cart_view_content_expanded"
    }

}
