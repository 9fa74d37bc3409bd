/*
 * Web view activity for paying for a game. It loads the payment page from EXTRA_URL and, once
 * payment completes, navigates to an order URL also taken from the intent. Both extras are
 * required, and a missing one throws IllegalArgumentException instead of opening an empty page.
 */
package ru.pelraro.mailapp

import android.content.Context
import ru.pelraro.mailapp.navigation.Navigator
import ru.pelraro.mailapp.navigation.SegueCallback
import ru.pelraro.mailapp.navigation.launch.ActivityNavigationContext
import ru.pelraro.mailbox.cmd.ThreadSchedulers
import ru.pelraro.utils.Locator

internal class PayForGameActivity : AbstractAuthorizedWebViewActivity(), LoginCallbacksListener {
    override fun createFragment(context: Context, webViewInteractor: WebViewInteractor, login: String): LoginScreen {
        return createPayWebFragment(context, webViewInteractor, login)
    }

    @Throws(IllegalArgumentException::class)
    override fun onPaymentCompleted() {
        // Navigator is looked up through Locator for this context. The navigation result is
        // observed on the main thread and handled by a SegueCallback bound to this activity.
        val navigator = Locator.from(context).locate(Navigator::class.java)
        val showOrderUrl = intent.getStringExtra(EXTRA_SHOW_ORDER_URL)
            ?: throw IllegalArgumentException("Extra show order url is null!")
        navigator.navigate(showOrderUrl).observe(ThreadSchedulers.mainThread(), SegueCallback(ActivityNavigationContext(this)))
    }

    @Throws(IllegalArgumentException::class)
    protected fun createPayWebFragment(context: Context, webViewInteractor: WebViewInteractor, login: String): MailWebViewScreen {
        val url = intent.getStringExtra(EXTRA_URL) ?: throw IllegalArgumentException("Extra url must not be null!")
        return MailWebViewScreen(getContext(), webViewInteractor, this, login, url)
    }

    internal companion object {
        const val EXTRA_SHOW_ORDER_URL = "extra_show_order_url"
        const val EXTRA_URL = "extra_url"
    }
}
