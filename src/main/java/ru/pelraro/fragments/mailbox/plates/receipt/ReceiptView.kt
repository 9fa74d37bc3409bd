/*
 * Shows a bill plate inside a mail message. The constructor inflates the layout, tints the arrow
 * and the paid icon, and sends header, pay, show-receipt and find-out-more taps to presenter.
 * setReceipt hands a ReceiptViewModel to fillViews. fillViews writes the amount, period, payer,
 * account and show-receipt button, and sets mainContent to full or collapsed height according to
 * showExpanded. isReady reports whether mainContent is currently taller than collapsedHeight, and
 * contentView, arrowView, dividerView and hiddenViews supply the parts AbstractPlate asks for.
 * Every view is reached through findCachedView.
 */
package ru.pelraro.fragments.mailbox.plates.receipt

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.my.mail.R
import ru.pelraro.fragments.mailbox.plates.AbstractPlate
import ru.pelraro.mailapp.AppResources
import ru.pelraro.uikit.view.FontButton
import ru.pelraro.uikit.view.FontTextView

class ReceiptView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : AbstractPlate(context, attributeSet, defStyleAttr) {

    /**
     * Pixel height of mainContent when collapsed, read from a dimension resource in init;
     * fillViews and isReady both compare against it.
     */
    override val collapsedHeight: Int
    /**
     * Must be assigned before the plate can be tapped: the listeners set in init read it only when
     * they fire, and an unassigned presenter throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: ReceiptPresenter
    private var receiptData: ReceiptViewModel? = null

    /**
     * The nine views from getTextViews; JVM arrays are covariant, so casting the FontTextView
     * array succeeds.
     */
    override val hiddenViews: Array<View>
        get() = getTextViews() as Array<View>

    init {
        val rootView = View.inflate(context, R.layout.mailview_receipt_view, null)
        addView(rootView)

        val arrowView = findCachedView<ImageView>(AppResources.id.arrowExpandContent)
        // SRC_IN keeps the drawable's alpha shape and replaces its colour with the given one.
        arrowView!!.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(context, R.color.receipt_view_arrow_color), PorterDuff.Mode.SRC_IN)

        val paidView = findCachedView<FontTextView>(AppResources.id.paid)
        // compoundDrawables is ordered left, top, right, bottom, so index 0 is the left drawable;
        // the !! below throws if the layout sets none there.
        val paidCompoundDrawable = paidView.compoundDrawables[0]
        paidCompoundDrawable!!.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(context, R.color.receipt_view_paid_text_color), PorterDuff.Mode.SRC_IN)

        findCachedView<View>(AppResources.id.receipt_header).setOnClickListener { presenter.toggleExpanded() }

        val payButton = findCachedView<FontButton>(AppResources.id.pay_button)
        payButton.setOnClickListener { presenter.onPayClicked() }

        val showReceiptButton = findCachedView<FontTextView>(AppResources.id.showReceipt)
        showReceiptButton.setOnClickListener { presenter.onShowReceiptClicked() }

        val findOutMoreTextView = findCachedView<View>(AppResources.id.find_out_more)
        findOutMoreTextView.setOnClickListener { presenter.onFindOutMoreClicked() }

        collapsedHeight = context.resources.getDimensionPixelSize(R.dimen.receipt_view_main_content_height)
    }

    /**
     * A null receipt is stored, but the views keep whatever content was filled before.
     */
    fun setReceipt(receipt: ReceiptViewModel?) {
        this.receiptData = receipt
        receiptData?.let { fillViews(it) }
    }


    /**
     * True when mainContent is laid out taller than collapsedHeight, that is, open: with
     * collapsedHeight 120, a height of 120 gives false and 300 gives true. Before the first layout
     * the height is 0, so it returns false.
     */
    fun isReady(): Boolean {
        val contentView = findCachedView<ConstraintLayout>(AppResources.id.mainContent)
        return contentView.height > collapsedHeight
    }

    /**
     * Brings the hidden details in: the plate expands.
     */
    fun hideContent() = expand()

    /**
     * Back to the short form: the plate collapses.
     */
    fun showContent() = collapse()

    override val contentView: ViewGroup get() {
        return findCachedView<ConstraintLayout>(AppResources.id.mainContent)
    }

    override val arrowView: View get() {
        return findCachedView<ImageView>(AppResources.id.arrowExpandContent)
    }

    override val dividerView: View get() = findCachedView<View>(AppResources.id.hiddenContentDivider)!!

    fun getTextViews(): Array<FontTextView> {
        return arrayOf<FontTextView>(
                findCachedView<FontTextView>(AppResources.id.periodLabel),
                findCachedView<FontTextView>(AppResources.id.payerLabel),
                findCachedView<FontTextView>(AppResources.id.payment_details_caption),
                findCachedView<FontTextView>(AppResources.id.showReceipt),
                findCachedView<FontTextView>(AppResources.id.period),
                findCachedView<FontTextView>(AppResources.id.payer),
                findCachedView<FontTextView>(AppResources.id.account),
                findCachedView<FontTextView>(AppResources.id.amountHidden),
                findCachedView<FontTextView>(AppResources.id.find_out_more_text)
        )
    }

    private fun fillViews(receipt: ReceiptViewModel) {
        val billView = findCachedView<FontTextView>(AppResources.id.amount)
        // Raw amount here. The hidden detail row below uses truncate instead.
        billView!!.text = String.format(context.getString(R.string.receipt_view_bill_text), receipt.amount)

        // A null period hides both label and value; a non-null one shows both with the text set,
        // and payer below follows the same rule.
        receipt.period?.let {
            findCachedView<FontTextView>(AppResources.id.period)!!.text = receipt.period
            findCachedView<FontTextView>(AppResources.id.periodLabel)!!.visibility = View.VISIBLE
            findCachedView<FontTextView>(AppResources.id.period)!!.visibility = View.VISIBLE
        } ?: run {
            findCachedView<FontTextView>(AppResources.id.periodLabel)!!.visibility = View.GONE
            findCachedView<FontTextView>(AppResources.id.period)!!.visibility = View.GONE
        }

        receipt.payer?.let {
            findCachedView<FontTextView>(AppResources.id.payer)!!.text = receipt.payer
            findCachedView<FontTextView>(AppResources.id.payerLabel)!!.visibility = View.VISIBLE
            findCachedView<FontTextView>(AppResources.id.payer)!!.visibility = View.VISIBLE
        } ?: run {
            findCachedView<FontTextView>(AppResources.id.payerLabel)!!.visibility = View.GONE
            findCachedView<FontTextView>(AppResources.id.payer)!!.visibility = View.GONE
        }

        if (receipt.enableShowReceiptButton) {
            findCachedView<FontTextView>(AppResources.id.showReceipt)!!.setText(receipt.showReceiptButtonText)
            findCachedView<FontTextView>(AppResources.id.showReceipt)!!.visibility = View.VISIBLE
        } else {
            findCachedView<FontTextView>(AppResources.id.showReceipt)!!.visibility = View.GONE
        }

        findCachedView<FontTextView>(AppResources.id.account)!!.text = receipt.account
        findCachedView<FontTextView>(AppResources.id.amountHidden)!!.text = String.format(context.getString(R.string.receipt_view_amount), truncate(receipt.amount))

        // Expanded gives height WRAP_CONTENT and turns the arrow to -180 degrees; collapsed fixes
        // the height at collapsedHeight and leaves the arrow rotation as it is.
        if (receipt.showExpanded) {
            findCachedView<ConstraintLayout>(AppResources.id.mainContent)!!.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            findCachedView<ImageView>(AppResources.id.arrowExpandContent)!!.rotation = 180f.unaryMinus()
        } else {
            findCachedView<ConstraintLayout>(AppResources.id.mainContent)!!.layoutParams.height = collapsedHeight
        }
        // Changing layoutParams.height in place does not trigger a new layout, so requestLayout is
        // what makes the new height take effect.
        findCachedView<ConstraintLayout>(AppResources.id.mainContent)!!.requestLayout()
    }

    // Created on first lookup, since lookups already happen during construction
    private var viewCache: HashMap<Int, View>? = null

    @JvmName("findCachedTypedView")
    private fun <T : View?> findCachedView(id: Int): T {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache.getOrPut(id) { findViewById<View>(id)!! } as T
    }
}
