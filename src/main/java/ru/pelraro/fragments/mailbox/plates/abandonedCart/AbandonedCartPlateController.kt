/*
 * Connects the abandoned-cart plate of an open letter to the mail fragment that hosts it. The
 * controller gets its presenter from the ViewFactory found through the fragment's context and
 * passes itself in twice, as the data source and as the listener. The presenter therefore reads
 * the bill and message id from the fragment and drives the view through this class. Once
 * isAvailable reports true, load lets the presenter call show, which builds the view and adds it
 * to the plates container. Expand, collapse and the state getters act on that view and fall back
 * to nothing or false while it is absent. saveState and restoreState hand the bundle straight to
 * the presenter.
 */
package ru.pelraro.fragments.mailbox.plates.abandonedCart

import android.content.Intent
import android.os.Bundle
import android.view.View
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.fragments.mailbox.MailViewFragment
import ru.pelraro.fragments.mailbox.ViewFactory
import ru.pelraro.mailapp.PayForGameActivity
import ru.pelraro.mailapp.navigation.Navigator
import ru.pelraro.mailapp.navigation.NavigationResult
import ru.pelraro.mailapp.navigation.launch.ContextNotifier
import ru.pelraro.mailbox.arbiter.ArbiterCallback
import ru.pelraro.mailbox.cmd.CommandFuture
import ru.pelraro.mailbox.cmd.ThreadSchedulers
import ru.pelraro.mailbox.content.MetaMailRuBill
import ru.pelraro.mailbox.content.PayFromLetterPlate
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate.AbandonedCartData
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlate.AbandonedCartListener
import ru.pelraro.util.log.LogConfig
import ru.pelraro.utils.Locator

@LogConfig(logLevel = Level.D, logTag = "AbandonedCartViewDelegate")
class AbandonedCartPlateController(
        private val fragment: MailViewFragment)
    : AbandonedCartListener,
        AbandonedCartData {

    /**
     * Created while the controller is constructed, using the fragment's context at that moment.
     */
    private val presenter: AbandonedCartPlate = createPresenter()

    /**
     * Stays null until show runs, so every member that touches it uses a safe call.
     */
    private var view: AbandonedCartView? = null

    fun isAvailable(): Boolean {
        val configurationProvider = fragment.context.let { ConfigurationRepository.from(it) }
        return with(configurationProvider.getConfiguration()) {
            val bill  = this@AbandonedCartPlateController.bill
            // A letter without bill metadata never gets the plate. Otherwise the configuration
            // must list the abandoned-cart plate and the presenter's checkBill must accept the
            // bill, which is the same check load applies.
            if (bill != null)
                payFromLetterPlates.contains(PayFromLetterPlate.ABANDONED_CART) && presenter.checkBill(bill)
            else
                false
        }
    }

    fun load() {
        presenter.load()
    }

    override fun show(model: CartState) {
        val activity = fragment.activity
        // Without an activity no view is built, so isVisible and isExpanded keep reporting false.
        if (activity == null) {
            log.w("Fragment's activity is null!")
            return
        }

        // Each call builds a new view and puts it at index 0, ahead of any plate already in the
        // container.
        val view = AbandonedCartView(activity)
        view.state = model
        view.presenter = presenter
        this@AbandonedCartPlateController.view = view
        fragment.getPlatesContainer().addView(view, 0)
    }

    override val isVisible: Boolean
        get() = view?.visibility == View.VISIBLE

    override val isExpanded: Boolean
        get() = view?.isContentExpanded() ?: false

    override fun expand() {
        view?.expand()
    }

    override fun collapse() {
        view?.collapse()
    }

    override val bill: MetaMailRuBill?
        get() = fragment.mailContent?.mailRuBillMeta

    override val messageId: String
        get() = fragment.mailMessageId

    /**
     * Starts the payment screen with both URLs as extras. When the fragment has no activity,
     * nothing is started.
     */
    override fun openPayment(url: String, showOrderUrl: String) {
        val intent = Intent(fragment.context, PayForGameActivity::class.java)
        intent.putExtra("extra_url", url)
        intent.putExtra("extra_show_order_url", showOrderUrl)

        val activity = fragment.activity
        activity?.startActivity(intent)
    }

    /**
     * Asks the Navigator found through the context to navigate to the URL. When the command is
     * done on the main thread, it applies the result with a ContextNotifier for the same context.
     * With no context, nothing happens.
     */
    override fun openOrder(url: String) {
        val context = fragment.context
        context?.let {
            Locator.from(it)
                    .locate(Navigator::class.java)
                    .navigate(url)
                    .observe(ThreadSchedulers.mainThread(), object : ArbiterCallback<Any>() {
                        // The result is cast to NavigationResult, so the navigate command has to
                        // finish with one.
                        override fun onDone(commandResult: Any?) {
                            (commandResult as NavigationResult).apply(ContextNotifier(context))
                        }
                    } as CommandFuture.CommandObserver<NavigationResult>)
        }
    }

    fun saveState(out: Bundle) {
        presenter.saveState(out)
    }

    fun restoreState(state: Bundle) {
        presenter.restoreState(state)
    }

    private fun createPresenter(): AbandonedCartPlate {
        return Locator.from(fragment.context).locate(ViewFactory::class.java).createAbandonedCartPlate(
                this@AbandonedCartPlateController,
                this@AbandonedCartPlateController,
                fragment.context)
    }

    companion object {

        private val log = Log.getLog(AbandonedCartPlateController::class.java)

    }

}
