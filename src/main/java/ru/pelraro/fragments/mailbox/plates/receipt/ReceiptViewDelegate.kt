/*
 * Connects a mail view fragment to a receipt presenter, acting as both the presenter's data source
 * and its action callbacks. The presenter is built once, while the delegate is constructed,
 * through a ViewFactory found by the Locator. The fragment supplies the bill metadata, account and
 * message id. The presenter then calls back here to draw the receipt plate, toggle its content,
 * and open the payment, download or attachment screens. The receipt view exists only after
 * showReceipt, so the view queries return false before that.
 */
package ru.pelraro.fragments.mailbox.plates.receipt

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.my.mail.R
import java.io.Serializable
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.fragments.mailbox.MailViewFragment
import ru.pelraro.fragments.mailbox.ViewFactory
import ru.pelraro.mailapp.PayForReceiptActivity
import ru.pelraro.mailbox.content.AttachInformation
import ru.pelraro.mailbox.content.MetaMailRuBill
import ru.pelraro.mailbox.content.PayFromLetterPlate
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig
import ru.pelraro.utils.Locator

@LogConfig(logLevel = Level.D, logTag = "ReceiptViewDelegate")
class ReceiptViewDelegate(private val fragment: MailViewFragment) :
        ReceiptPresenter.ReceiptInfoProvider, ReceiptPresenter.ReceiptActionCallbacks
{
    // Built during construction, so fragment.context is read at that moment and this delegate is
    // passed as both provider and callbacks.
    private val presenter: ReceiptPresenter = createPresenter()

    // Stays null until showReceipt runs, and then refers to the most recently created view.
    private var receiptView: ReceiptView? = null

    // True only when the configuration enables the RECEIPT_VIEW plate, the mail carries bill
    // metadata and the presenter accepts it; with no bill the result is false.
    fun isReceiptAvailable(): Boolean {
        val configuration = ConfigurationRepository.from(fragment.context).configuration
        return getMetaMailRuBill()?.let {
            configuration.payFromLetterPlates.contains(PayFromLetterPlate.RECEIPT_VIEW) && presenter.isReceiptValid(it)
        } ?: false
    }

    fun refreshReceipt() {
        presenter.loadReceipt()
    }

    // Without an attached activity no view can be built, so the call only logs a warning and
    // returns.
    override fun showReceipt(model: ReceiptViewModel, expanded: Boolean) {
        val context = fragment.activity
        if (context == null) {
            log.w("Fragment's activity is null!")
            return
        }

        val receipt = ReceiptView(context).also {
            this@ReceiptViewDelegate.receiptView = it
            it.setReceipt(model)
            it.presenter = presenter
        }
        // Index 0 puts the receipt above any other plates in the container.
        fragment.getPlatesContainer().addView(receipt, 0)

        if (expanded) {
            fragment.expandPlates()
        } else {
            fragment.collapsePlates()
        }
    }

    // False both when no view has been created and when the view is invisible or gone.
    override fun isReceiptVisible(): Boolean {
        return receiptView?.visibility == View.VISIBLE
    }

    // Opens the payment screen only if the attachment for partId exists, and tells that screen
    // through a status name what to do afterwards. With enough free space, it nests a gallery
    // intent that shows just this attachment. Otherwise it sends NO_FREE_MEMORY.
    override fun openReceiptPayment(url: String, partId: String) {
        val intent = Intent(fragment.context, PayForReceiptActivity::class.java)
        intent.putExtra("extra_url", url)
        fragment.findAttachByPartId(partId)?.let { attach ->
            val headerInfo = fragment.getHeaderInfo2()
            val account = headerInfo.accountName
            val information = attach as AttachInformation
            val status = if (MailViewFragment.hasEnoughSpace(account, information, fragment.context)) {
                val openAttachActivityIntent = Intent(fragment.context, AttachmentGalleryActivity::class.java)
                openAttachActivityIntent.putExtra("visible_attachments",
                        AttachPagerAdapter.AttachHolder(information, null, true) as Serializable)
                openAttachActivityIntent.putExtra("attachments_count", 1)
                val headerInfo1 = fragment.getHeaderInfo2()
                openAttachActivityIntent.putExtra("mail_id", headerInfo1.mailMessageId)
                val headerInfo2 = fragment.getHeaderInfo2()
                openAttachActivityIntent.putExtra("mail_account", headerInfo2.accountName)
                val headerInfo3 = fragment.getHeaderInfo2()
                openAttachActivityIntent.putExtra("folder_id", headerInfo3.folderId)
                openAttachActivityIntent.putExtra("from", fragment.getMailContent()?.from)

                intent.putExtra("extra_show_receipt_intent", openAttachActivityIntent)
                PayForReceiptActivity.ReceiptStatus.OPEN_ATTACH_ACTIVITY
            } else {
                PayForReceiptActivity.ReceiptStatus.NO_FREE_MEMORY
            }
            // The status travels as the enum's name string, so the receiving activity must map it
            // back by name.
            intent.putExtra("extra_receipt_status", status.name)
        } ?: run {
            log.w("Receipt view attach must not be null!! Part ID: ${partId}")
            // This is a non-local return from openReceiptPayment, so no activity is started when
            // the attachment is missing.
            return
        }
        // If the fragment has no activity, nothing is started.
        fragment.activity?.startActivity(intent)
    }

    override fun openReceiptDownload(url: String, linkReceipt: String) {
        val intent = Intent(fragment.context, PayForReceiptActivity::class.java)
        intent.putExtra("extra_url", url)
        intent.putExtra("extra_receipt_status", PayForReceiptActivity.ReceiptStatus.DOWNLOAD_RECEIPT.name)
        intent.putExtra("extra_link_receipt", linkReceipt)
        fragment.activity?.startActivity(intent)
    }

    // A missing attachment only logs; otherwise the gallery opens at position 0.
    override fun openAttachment(partId: String) {
        fragment.findAttachByPartId(partId)?.let {
            fragment.showAttachment(it as AttachInformation, 0)
        } ?: log.w("Receipt view attach must not be null!! Part ID: $partId")
    }

    // If the fragment has no context, no DownloadManager is obtained and nothing is enqueued. The
    // notification stays visible while downloading and after completion.
    override fun downloadReceipt(url: String) {
        val downloadManager = fragment.context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        val receiptUrl = Uri.parse(url)
        downloadManager?.enqueue(
                DownloadManager.Request(receiptUrl)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED))
    }

    override fun isReceiptReady(): Boolean {
        return receiptView?.isReady() ?: false
    }

    override fun hideReceiptContent() {
        receiptView?.hideContent()
    }

    override fun showReceiptContent() {
        receiptView?.showContent()
    }

    override fun hideLawyersText() {
        // Throws if the header lacks this view.
        val lawyersText: View = fragment.header.findViewById<View>(R.id.receipt_view_lawyers_text)!!
        lawyersText.visibility = View.GONE
    }

    override fun getMetaMailRuBill(): MetaMailRuBill? =
            fragment.getMailContent()?.mailRuBillMeta

    override fun getAccount(): String? = fragment.account

    override fun getAccountEmail(): String? = fragment.mailMessageId

    override fun getMessageId(): String? = fragment.mailMessageId

    // The presenter owns the saved state; restoreState expects a bundle filled by this method.
    fun saveState(out: Bundle) {
        presenter.saveState(out)
    }

    fun restoreState(state: Bundle) {
        presenter.restoreState(state)
    }

    private fun createPresenter(): ReceiptPresenter {
        val locator = Locator.from(fragment.context)
        val factory = locator.locate(ViewFactory::class.java)
        return factory.createReceiptPresenter(this, this, fragment.context)
    }

    companion object {
        private val log = Log.getLog(ReceiptViewDelegate::class.java)
    }
}
