/*
 * Web view activity for paying for a receipt. It loads the payment page from EXTRA_URL and, on
 * completion, acts on a receipt status passed in the intent as an enum name. The status picks one
 * of three outcomes: a no-free-memory dialog, starting a prepared intent, or a system download of
 * the receipt link. Extras are read through getters at the moment they are needed, so apart from
 * the status only the extra for the chosen branch is read.
 */
package ru.pelraro.mailapp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.my.mail.R
import ru.pelraro.uikit.dialog.alert.DialogBuilder

internal class PayForReceiptActivity : AbstractAuthorizedWebViewActivity(), LoginCallbacksListener {
    internal enum class ReceiptStatus {
        NO_FREE_MEMORY,
        OPEN_ATTACH_ACTIVITY,
        DOWNLOAD_RECEIPT
    }

    override fun createFragment(context: Context, webViewInteractor: WebViewInteractor, login: String): LoginScreen {
        return createPayWebFragment(context, webViewInteractor, login)
    }

    override fun onPaymentCompleted() {
        // The status string must match an enum constant name exactly, for example
        // "DOWNLOAD_RECEIPT". Any other text makes valueOf throw IllegalArgumentException, and a
        // missing extra fails the !! check.
        when (receiptStatus!!) {
            ReceiptStatus.NO_FREE_MEMORY -> showNoMemoryDialog()
            ReceiptStatus.OPEN_ATTACH_ACTIVITY -> startActivity(showReceiptIntent)
            ReceiptStatus.DOWNLOAD_RECEIPT -> downloadReceipt(linkReceipt)
        }
    }

    private val receiptStatus: ReceiptStatus?
        get() = ReceiptStatus.valueOf(intent.getStringExtra(EXTRA_RECEIPT_STATUS)!!)

    private val showReceiptIntent: Intent?
        get() = intent.getParcelableExtra(EXTRA_SHOW_RECEIPT_INTENT)

    private val linkReceipt: String
        get() = intent.getStringExtra(EXTRA_LINK_RECEIPT)!!

    private fun showNoMemoryDialog() {
        DialogBuilder(this)
                .setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready))
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /**
     * Hands the receipt URL to the system DownloadManager, whose notification stays visible after
     * the download finishes. If the service lookup yields null, nothing is enqueued.
     */
    private fun downloadReceipt(url: String) {
        (context.getSystemService(DOWNLOAD_SERVICE) as DownloadManager?)?.enqueue(
                DownloadManager.Request(Uri.parse(url))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED))
    }

    @Throws(IllegalArgumentException::class)
    protected fun createPayWebFragment(context: Context, webViewInteractor: WebViewInteractor, login: String): MailWebViewScreen {
        val url = intent.getStringExtra(EXTRA_URL) ?: throw IllegalArgumentException("Extra url must not be null!")
        return MailWebViewScreen(getContext(), webViewInteractor, this, login, url)
    }

    internal companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_RECEIPT_STATUS = "extra_receipt_status"
        const val EXTRA_SHOW_RECEIPT_INTENT = "extra_show_receipt_intent"
        const val EXTRA_LINK_RECEIPT = "extra_link_receipt"
    }
}
