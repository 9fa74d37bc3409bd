/*
 * Drives a horizontal carousel of ad cards inside a banners list. bind attaches the adapter,
 * decorations and image callback to a view holder that must also be a Lifecycle. setData chooses
 * among three states: after a failed load it asks the listener to hide the banner, after a
 * successful load it hands cards straight to the adapter, and otherwise it keeps the cards, starts
 * the holder and prefetches images. The image callback then fills the adapter or records the
 * failure. Each card reported as shown while scrolling is tracked for the FOLDER location and
 * synced.
 */
package ru.pelraro.fragments.adapter

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.my.mail.R
import ru.pelraro.fragments.ScrollTrackingListener
import ru.pelraro.fragments.mailbox.ImageLoadTracker
import ru.pelraro.mailbox.content.AdsCard
import ru.pelraro.mailbox.content.AdsCardImageSize
import ru.pelraro.mailbox.content.AdsManager
import ru.pelraro.mailbox.content.Advertising
import ru.pelraro.mailbox.content.impl.CommonDataManager
import ru.pelraro.utils.ActivityLocator

class AdsCarousel private constructor(private val context: Context) {

    /**
     * The bound holder as a Lifecycle: started while images prefetch and stopped when they finish
     * or fail.
     */
    private var carouselView: Lifecycle? = null
    private val cardsAdapter: AdsCardCarouselAdapter
    private val cardsDecoration: VisibleItemsDecorator
    private val adsManager: AdsManager
    private var adLoadListener: BannerStateListener? = null
    /**
     * Set after the first prefetch outcome and never reset, so later setData calls skip
     * prefetching.
     */
    private var adsLoaded: Boolean = false
    /**
     * Once true, every later setData call hides the banner instead of showing cards.
     */
    private var adLoadFailed: Boolean = false
    private var clickListener: ViewBinder<AdsCard>? = null
    /**
     * Cards waiting for their images; emptied once they reach the adapter.
     */
    private val cards = mutableListOf<AdsCard>()
    private val imagePrefetcher = ImageLoadTracker(context)
    private val scrollListener: ScrollTrackingListener
    private val spacingDecoration: CardSpacingDecoration
    private val imageSize: AdsCardImageSize
    private val loadListener = object : ImageLoadTracker.Callback {

        override fun onImagesLoaded() {
            adsLoaded = true
            // A copy goes to the adapter because the pending list is cleared right after.
            val list = ArrayList(cards)
            updateAdapter(list, clickListener!!)
            cards.clear()
            carouselView?.stop()
        }

        override fun onImagesFailed() {
            adsLoaded = true
            adLoadFailed = true
            // Requires bind to have run, since carouselView is dereferenced with !!.
            carouselView!!.stop()
            notifyAdLoadListener()
        }
    }

    init {
        val carouselWidth = context.resources.getDimensionPixelSize(R.dimen.rb_carousel_banner_cards_width)
        val carouselSpacing = context.resources.getDimensionPixelSize(R.dimen.rb_carousel_cards_item_margin)
        // Image size comes from the card width dimension, so prefetched URLs match the size the
        // adapter shows.
        imageSize = AdsCardSizeCalculator().calculate(carouselWidth)
        cardsAdapter = AdsCardCarouselAdapter(imageSize)
        spacingDecoration = CardSpacingDecoration(cardsAdapter, carouselSpacing)
        cardsDecoration = VisibleItemsDecorator()
        val commonDataManager = CommonDataManager.from(context)
        adsManager = commonDataManager.adsManager
        scrollListener = object : ScrollTrackingListener {
            override fun onItemShown(id: Long) {
                // Each shown card id is tracked as shown on scroll for the FOLDER location, then a
                // sync is requested.
                adsManager.cardTracker(Advertising.Location.FOLDER)
                        .trackAdsModelsIds(id)
                        .showOnScroll()
                        .requestSync()
            }
        }
    }

    fun bind(viewHolder: BannersAdapter.CardsViewHolder) {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        ActivityLocator.checkedCastTo(viewHolder, Lifecycle::class.java)
        // The holder has to implement Lifecycle; the cast throws otherwise.
        carouselView = viewHolder as Lifecycle
        with(viewHolder.cardsListView) {
            setLayoutManager(layoutManager)
            adapter = cardsAdapter
            // cardsDecoration reports visible items to scrollListener; spacingDecoration only sets
            // gaps.
            addItemDecoration(cardsDecoration)
            addItemDecoration(spacingDecoration)
        }
        with(cardsDecoration) {
            setListener(this@AdsCarousel.scrollListener)
        }
        // The callback is set on bind, so prefetch results after bind reach loadListener.
        imagePrefetcher.setCallback(loadListener)
    }

    fun unbind(viewHolder: BannersAdapter.CardsViewHolder) {
        // Hands the list's current views to cardsDecoration before the holder is released.
        cardsDecoration.processViews(viewHolder.cardsListView)
    }

    fun setData(list: List<AdsCard>, clickListener: ViewBinder<AdsCard>, onAdLoadListener: BannerStateListener) {
        adLoadListener = onAdLoadListener
        // Failure is checked first because onImagesFailed sets both adsLoaded and adLoadFailed.
        when {
            adLoadFailed -> notifyAdLoadListener()
            adsLoaded -> updateAdapter(list, clickListener)
            else -> prefetchCards(list, clickListener)
        }
    }

    private fun notifyAdLoadListener() {
        adLoadListener?.onAdHidden()
    }

    private fun updateAdapter(list: List<AdsCard>, clickListener: ViewBinder<AdsCard>) {
        cardsAdapter.setClickListener(clickListener)
        cardsAdapter.setCards(list)
    }

    // The cards are shown only after the images of the first three have been loaded
    private fun prefetchCards(list: List<AdsCard>, clickListener: ViewBinder<AdsCard>) {
        // Safe-call: before any bind there is no holder to start.
        carouselView?.start()
        // Replaces any cards from an earlier unfinished prefetch.
        cards.clear()
        cards.addAll(list)
        this.clickListener = clickListener
        // Prefetches the images of at most the first three cards.
        val prefetchImages = list.take(3)
                .map { imageSize.getImageUrl(it.cardImages) }
                .toTypedArray()
        imagePrefetcher.loadImages(*prefetchImages)
    }

    /**
     * Puts spacingPx on the inner sides only: with three cards the offsets (left, right) are (0,
     * s), (s, s), (s, 0), so neighbours sit 2*s apart; a single card gets (0, 0).
     */
    inner class CardSpacingDecoration(private val adapter: RecyclerView.Adapter<*>, private val spacingPx: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val holder = parent.getChildViewHolder(view)
            // During layout changes adapterPosition can be NO_POSITION (-1), which counts as
            // neither first nor last unless the adapter is empty.
            val position = holder.adapterPosition
            outRect.left = if (isFirstPosition(position)) 0 else spacingPx
            outRect.right = if (isLastPosition(position)) 0 else spacingPx
        }

        private fun isLastPosition(position: Int): Boolean {
            return position == adapter.itemCount - 1
        }

        private fun isFirstPosition(position: Int): Boolean {
            return position == 0
        }
    }

    companion object {

        /**
         * With the constructor private, this is how Java and Kotlin code obtain an instance, as
         * AdsCarousel.create(context).
         */
        @JvmStatic
        fun create(context: Context): AdsCarousel {
            return AdsCarousel(context)
        }
    }
}
