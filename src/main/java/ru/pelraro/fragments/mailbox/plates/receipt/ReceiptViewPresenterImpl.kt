/*
 * Drives the receipt plate. loadReceipt fetches the bill meta from receiptInfoProvider, checks it
 * with isReceiptValid, turns it into a ReceiptViewModel and passes it to view together with
 * whether the per-account hint should show. Header, pay, show-receipt and find-out-more taps come
 * back through toggleExpanded and the click handlers, which act on receiptMeta and then log a
 * ReceiptView_Action event. The private state Bundle holds only the expanded flag: restoreState
 * writes it, loadReceipt reads it, and saveState refreshes it from view while the plate is
 * visible, so restoreState must run before loadReceipt to have an effect.
 */
package ru.pelraro.fragments.mailbox.plates.receipt

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.annotation.Keep
import android.text.TextUtils
import com.my.mail.R
import ru.pelraro.analytics.Analytics
import ru.pelraro.analytics.AnalyticsAware
import ru.pelraro.analytics.AnalyticsTracker as AnalyticsProvider
import ru.pelraro.helpers.HelperType
import ru.pelraro.mailbox.content.MetaMailRuBill
import ru.pelraro.mailbox.content.plates.StorageProviderImpl
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@LogConfig(logLevel = Level.D, logTag = "ReceiptViewPresenterImpl")
class ReceiptViewPresenterImpl(
    private val view: ReceiptPresenter.ReceiptActionCallbacks,
    private val receiptInfoProvider: ReceiptPresenter.ReceiptInfoProvider,
    @get:Keep private val context: Context
) : ReceiptPresenter {

    companion object {
        private val LOG = Log.getLog(ReceiptViewPresenterImpl::class.java)
        /**
         * Key for the expanded flag in both the private state Bundle and the Bundle passed to
         * saveState.
         */
        private const val EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED = "extra_is_receipt_view_content_expanded"
        private const val PREF_RECEIPT_VIEW_HINT_TEXT_FOR_LAWYERS = "pref_receipt_view_text_for_lawyers_"
    }

    /**
     * Set by loadReceipt even when the meta fails validation. Until then, the click handlers skip
     * their action but still log their event.
     */
    private var receiptMeta: MetaMailRuBill? = null
    private val state = Bundle()

    /**
     * Passes only if every condition holds: skin is exactly "dataset", show is true, amount,
     * receiver, paymentURL and detailedURL are not blank, and at least one of attachId or
     * linkReceipt is not blank. For example, a blank attachId with a null linkReceipt fails, while
     * a null attachId with a non-blank linkReceipt passes.
     */
    override fun isReceiptValid(meta: MetaMailRuBill): Boolean {
        return meta.takeIf { it.skin == "dataset" }
                ?.takeIf { it.show }
                ?.takeIf { it.amount.isNotBlank() }
                ?.takeIf { it.receiver.isNotBlank() }
                ?.takeIf { it.paymentURL.isNotBlank() }
                ?.takeIf { it.detailedURL.isNotBlank() }
                ?.takeIf { it.attachId.isNullOrBlank().not() || it.linkReceipt.isNullOrBlank().not() } != null
    }

    override fun loadReceipt() {
        receiptMeta = receiptInfoProvider.getMetaMailRuBill()
        receiptMeta
                ?.takeIf(::isReceiptValid)
                ?.let {
                    val amount = it.amount
                    val period = it.period
                    val payer = it.payer
                    val account = it.receiver
                    // A blank attachId counts as absent, as in isReceiptValid, so linkReceipt is
                    // used then.
                    val enableShowReceiptButton = it.attachId != null || it.linkReceipt != null
                    // A non-blank attachId selects the show label; anything else selects the
                    // download label.
                    val showReceiptButtonText = if (!it.attachId.isNullOrBlank()) R.string.receipt_view_show_receipt else R.string.receipt_view_download_receipt
                    // False unless restoreState or saveState stored true before this call.
                    val showExpanded = state.getBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, false)
                    showReceipt(ReceiptViewModel(amount, account, period, payer, enableShowReceiptButton, showReceiptButtonText, showExpanded))
                }
    }

    @Analytics
    private fun showReceipt(receipt: ReceiptViewModel) {
        view.showReceipt(receipt, shouldShowHint())
        // eventParams carries action and company, and detailedParams adds messageId. Both are sent
        // only when context is not AnalyticsAware, and every handler below follows the same
        // pattern.
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "shown"
        detailedParams["action"] = action
        eventParams["action"] = action
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }

    /**
     * isReceiptReady returning true means the plate is open, so a tap closes it; otherwise the tap
     * opens it.
     */
    override fun toggleExpanded() {
        if (view.isReceiptReady()) {
            collapseContent()
        } else {
            expandContent()
        }
    }


    @Analytics
    private fun expandContent() {
        view.hideReceiptContent()
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "viewExpanded"
        detailedParams["action"] = action
        eventParams["action"] = action
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }


    @Analytics
    private fun collapseContent() {
        view.showReceiptContent()
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "viewCollapsed"
        detailedParams["action"] = action
        eventParams["action"] = action
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }

    @Analytics
    override fun onPayClicked() {
        // With a meta present, this opens the payment URL, hides the text and clears the hint
        // preference, so shouldShowHint returns false for this account from then on.
        receiptMeta?.let {
            openUrl(it.paymentURL, it.attachId, it.linkReceipt)
            view.hideLawyersText()
            markHintShown()
        }
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "payButtonClicked"
        detailedParams["action"] = action
        eventParams["action"] = action
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }


    @Analytics
    override fun onShowReceiptClicked() {
        // A non-blank attachId wins; otherwise a non-null linkReceipt is used even if blank; with
        // neither, only a warning is logged.
        receiptMeta?.let {
            if (!it.attachId.isNullOrBlank()) {
                view.openAttachment(it.attachId)
            } else if (it.linkReceipt != null) {
                view.downloadReceipt(it.linkReceipt)
            } else {
                LOG.w("Neither linkReceipt nor partId is presented in the MailRuBillMeta!")
            }
        }
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "showReceipt"
        detailedParams["action"] = action
        eventParams["action"] = action
        // The form is "show" or "download" by the same attachId test that chose the branch above.
        val form = showReceiptForm
        detailedParams["form"] = form
        eventParams["form"] = form
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }

    @Analytics
    override fun onFindOutMoreClicked() {
        receiptMeta?.let {
            // Same dispatch as pay, but with detailedURL and without touching the hint preference.
            openUrl(it.detailedURL, it.attachId, it.linkReceipt)
        }
        val eventParams = LinkedHashMap<String, String>()
        val detailedParams = LinkedHashMap<String, String>()
        val action = "findOutMoreClicked"
        detailedParams["action"] = action
        eventParams["action"] = action
        val company = merchantId
        detailedParams["company"] = company
        eventParams["company"] = company
        detailedParams["messageId"] = messageId
        if (context !is AnalyticsAware) {
            val tracker = AnalyticsProvider.from(context)
            tracker.logEvent("ReceiptView_Action", eventParams)
            tracker.logDetailedEvent("ReceiptView_Action", detailedParams)
        }
    }

    /**
     * When the plate is not visible, the flag from an earlier save or restore is written
     * unchanged; for example, a restored true with the plate hidden puts true into out.
     */
    override fun saveState(out: Bundle) {
        if (view.isReceiptVisible()) {
            state.putBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, view.isReceiptReady())
        }
        out.putBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, state.getBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, false))
    }

    /**
     * Copies only the expanded flag, defaulting to false when it is absent.
     */
    override fun restoreState(state: Bundle) {
        this.state.putBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, state.getBoolean(EXTRA_IS_RECEIPT_VIEW_CONTENT_EXPANDED, false))
    }

    /**
     * A non-empty testing-parameter resource is appended as "&" plus the parameter, so "pay?a=1"
     * with "t=1" becomes "pay?a=1&t=1". The result goes to openReceiptPayment when attachId is not
     * blank, or else to openReceiptDownload when linkReceipt is non-null.
     */
    private fun openUrl(url: String, attachId: String?, linkReceipt: String?) {
        var newUrl = url
        val testingGetParam = context.getString(R.string.pay_for_receipt_testing_get_parameter)
        if (!TextUtils.isEmpty(testingGetParam)) {
            newUrl += "&$testingGetParam"
        }
        if (!attachId.isNullOrBlank()) {
            view.openReceiptPayment(newUrl, attachId)
        } else if (linkReceipt != null) {
            view.openReceiptDownload(newUrl, linkReceipt)
        } else {
            LOG.w("Neither linkReceipt nor partId is presented!")
        }
    }

    /**
     * True only when the per-account preference is still true (it defaults to true) and the
     * RECEIPT_VIEW_HELPER entry is absent or not yet shown.
     */
    private fun shouldShowHint(): Boolean {
        val isEnabledInPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(hintPreferenceKey, true)
        val helperState = StorageProviderImpl
                .from(context)
                .helpersStorage
                .getHelper(HelperType.RECEIPT_VIEW_HELPER.index)
        val isHintHasBeenShout = helperState?.wasShown() ?: false
        return isEnabledInPrefs && !isHintHasBeenShout
    }

    private fun markHintShown() {
        // apply writes to disk asynchronously, but the in-memory preferences return false
        // immediately.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(hintPreferenceKey, false)
                .apply()
    }

    /**
     * Appending the account email gives each account its own flag.
     */
    private val hintPreferenceKey: String
        get() = PREF_RECEIPT_VIEW_HINT_TEXT_FOR_LAWYERS + receiptInfoProvider.getAccountEmail()

    @get:Keep
    private val merchantId: String
        get() = receiptMeta?.merchantId ?: "unknown"

    @get:Keep
    private val messageId: String
        get() = receiptInfoProvider.getMessageId()

    /**
     * A null receiptMeta gives "download", because a null attachId counts as blank.
     */
    private val showReceiptForm: String
        @Keep
        get() = if (!receiptMeta?.attachId.isNullOrBlank()) "show" else "download"
}
