/*
 * Gives BaseUrlHandler the internal receipt URL prefix and, when a URL is intercepted, calls the
 * listener's onReceiptClicked without passing the URL on.
 */
package ru.pelraro.mailapp.webview.handlers

class ReceiptUrlHandler(receiver: ReceiptUrlHandler.ReceiptListener) : BaseUrlHandler<ReceiptUrlHandler.ReceiptListener>(receiver) {
    override fun getUrlPrefix(): String
        = "internal-api://show/receipt"

    override fun onUrlIntercepted(url: String) = target.onReceiptClicked()

    interface ReceiptListener {
        fun onReceiptClicked()
    }
}
