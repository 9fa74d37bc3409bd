/*
 * Shows an abandoned-cart plate: it inflates its layout, tints the arrow and the bought icon, and
 * forwards clicks to the presenter. Assigning state fills the description, amount and expanded or
 * collapsed height. The description is shortened after layout until it fits without ellipsizing.
 * Expand and collapse come from AbstractPlate, which this class feeds with the main content,
 * arrow, divider, the four amountViews and a collapsed height read from a dimension.
 */
package ru.pelraro.fragments.mailbox.plates.abandonedCart

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.my.mail.R
import ru.pelraro.fragments.mailbox.plates.AbstractPlate
import ru.pelraro.mailapp.AppResources
import ru.pelraro.uikit.view.FontButton
import ru.pelraro.uikit.view.FontTextView

class AbandonedCartView : AbstractPlate {

    /**
     * Must be assigned before the first click. Otherwise the lateinit access throws.
     */
    lateinit var presenter: AbandonedCartPlate

    /**
     * Assigning null keeps the views as they were and binds nothing.
     */
    var state: CartState? = null
        set(value) {
            field = value
            value?.let { bindState(it) }
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val view = View.inflate(context, R.layout.mailview_abandoned_cart_view, null)
        addView(view)

        // SRC_IN tints the arrow image with the given colour, keeping the image's shape.
        val arrowView = findCachedView(AppResources.id.arrowExpandContent) as ImageView
        arrowView.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.abandoned_cart_view_arrow_color), PorterDuff.Mode.SRC_IN)

        val boughtCartText = findCachedView(AppResources.id.bought) as FontTextView
        // Index 0 of compoundDrawables is the drawable on the left of the bought text, which is
        // tinted the same way.
        val boughtCartTextIcon = boughtCartText.compoundDrawables[0]
        boughtCartTextIcon.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.abandoned_cart_view_bought_text_color), PorterDuff.Mode.SRC_IN)

        // Each listener only forwards the click to the presenter under the presenter method's
        // name.
        findCachedView(AppResources.id.removeCart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.onFindOutMoreClick()
            }
        })

        val completeCartButton = findCachedView(AppResources.id.completeCartButton) as FontButton
        completeCartButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.onBuyClick()
            }
        })

        val remindButton = findCachedView(AppResources.id.remindButton) as FontTextView
        remindButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.onShowOrderClick()
            }
        })

        findCachedView(AppResources.id.cartLeftPanelSpacer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.onToggleClick()
            }
        })

        // Read from a dimension in pixels here, because the abstract property has no initializer.
        collapsedHeight = context.resources.getDimensionPixelSize(R.dimen.abandoned_cart_view_main_content_height)
    }

    override val collapsedHeight: Int

    private fun bindState(cartState: CartState) {
        // The template takes the description and then the amount, and is reused when shortening.
        val template = context.getString(R.string.abandoned_cart_view_description_with_amount_template)
        val description = findCachedView(AppResources.id.descriptionWithAmount) as FontTextView
        val text = String.format(template, cartState.description, cartState.amount)
        description.text = text
        (findCachedView(AppResources.id.descriptionWithAmount) as FontTextView).addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {

                    // Starts as the full description plus a trailing ellipsis, and is trimmed from
                    // the inside across layout passes.
                    private val shortenedDescription = StringBuilder(cartState.description).append('\u2026')

                    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Each pass removes the character before the ellipsis and reformats the
                        // text. For example, "Shoes…" becomes "Shoe…" and then "Sho…". The pass
                        // stops once the text is no longer ellipsized, or only the ellipsis
                        // remains.
                        while (isEllipsized(findCachedView(AppResources.id.descriptionWithAmount) as FontTextView) && shortenedDescription.length > 1) {
                            // drop the last description character before the trailing ellipsis
                            shortenedDescription.deleteCharAt(shortenedDescription.length - 2)
                            (findCachedView(AppResources.id.descriptionWithAmount) as FontTextView).text =
                                    String.format(template, shortenedDescription.toString(), cartState.amount)
                        }
                    }

                    // Without a layout yet, this reports not ellipsized. Otherwise it checks only
                    // the last line.
                    private fun isEllipsized(view: TextView): Boolean {
                        val layout = view.layout ?: return false
                        return layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0
                    }
                }
        )

        (findCachedView(AppResources.id.descriptionHidden) as FontTextView).text = cartState.description

        // The amount is cut by truncate before it is placed into the amount format string.
        val amountText = findCachedView(AppResources.id.amountHidden) as FontTextView
        amountText.text = String.format(context.getString(R.string.abandoned_cart_view_amount), truncate(cartState.amount))

        // When expanded, the content wraps and the arrow is preset to -180 degrees, matching what
        // expand leaves. Otherwise the content is fixed at collapsedHeight.
        if (cartState.showExpanded) {
            (findCachedView(AppResources.id.mainContent) as ConstraintLayout).layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            (findCachedView(AppResources.id.arrowExpandContent) as ImageView).rotation = -180f
        } else {
            (findCachedView(AppResources.id.mainContent) as ConstraintLayout).layoutParams.height = collapsedHeight
        }

        (findCachedView(AppResources.id.mainContent) as ConstraintLayout).requestLayout()
    }

    /**
     * Compares the laid-out height, so it returns false before the first layout, when the height
     * is 0.
     */
    fun isContentExpanded(): Boolean {
        return (findCachedView(AppResources.id.mainContent) as ConstraintLayout).height > collapsedHeight
    }

    override val contentView: ViewGroup
        get() = findCachedView(AppResources.id.mainContent) as ConstraintLayout

    override val arrowView: View
        get() = findCachedView(AppResources.id.arrowExpandContent) as ImageView

    override val dividerView: View
        get() = findCachedView(AppResources.id.hiddenContentDivider)

    override val hiddenViews: Array<out View>
        get() = amountViews

    /**
     * Builds a new array on every read. These four views are the ones that collapse slides up and
     * fades.
     */
    val amountViews: Array<FontTextView>
        get() = arrayOf(
                findCachedView(AppResources.id.descriptionHidden) as FontTextView,
                findCachedView(AppResources.id.amountHidden) as FontTextView,
                findCachedView(AppResources.id.remindButton) as FontTextView,
                findCachedView(AppResources.id.boughtCartText) as FontTextView
        )

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Keeps its own map, separate from the base class's. Because the method is overridden,
     * base-class lookups also go through this cache.
     */
    override fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!!.getOrPut(id, {
            findViewById<View>(id)!!
        })
    }

}
