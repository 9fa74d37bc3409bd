package ru.pelraro.mailapp.webview.handlers

/**
 * Fires the receipt callback when the web view loads a URL starting with this prefix.
 */
class ReceiptUrlHandler(receiver: ReceiptUrlHandler.ReceiptListener) : BaseUrlHandler<ReceiptUrlHandler.ReceiptListener>(receiver) {
    override val urlPrefix: String
        get() = "internal-api://show/receipt"

    override fun onUrlIntercepted(url: String) = listener.onReceiptClicked()

    interface ReceiptListener {
        fun onReceiptClicked()
    }
}
