/*
 * Draws a mail list's empty view, search-status header, IMAP-activation view and tutorial header
 * straight onto the RecyclerView canvas instead of adding them as children. Each view is inflated
 * once, measured to the list width and placed by canvas translation. getItemOffsets pushes adapter
 * position 0 down by the visible header's height to leave room for it. Callers drive state through
 * the show* methods, onLoadingFinished, setTutorialStep and the setters. A header fades in on
 * first show and fades out after loading ends, and it keeps being drawn while either fade runs.
 * The RecyclerView seen in onDraw is kept for later invalidation, and animator frames go to an
 * optional AnimationListener.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.config.translations.TranslationUtils;
import ru.pelraro.fragments.tutorial.TutorialHandlers;
import ru.pelraro.fragments.tutorial.TutorialPresenter;

public class EmptyViewDecoration extends RecyclerView.ItemDecoration implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private View searchHeader;
    private View emptyView;
    private View imapActivationView;

    @Nullable
    private View tutorialHeader;
    @Nullable
    private TutorialPresenter.TutorialView tutorialStep;
    @Nullable
    private TutorialHandlers.CloseTouchListener tutorialTouchListener;

    /**
     * Captured in each onDraw and null until the first draw, so invalidation requested before then
     * does nothing.
     */
    private View recyclerView;

    /**
     * True from the first show* call until onLoadingFinished; while true the search header is
     * shown unless the tutorial is.
     */
    private boolean searching;
    /**
     * Image of the search header, set together with titleRes by showState.
     */
    private int imageRes;
    private int titleRes;
    /**
     * Set when a fade-in ends while still searching, so onLoadingFinished knows it must start the
     * fade-out itself.
     */
    private boolean headerFadePending;
    private AnimationListener animationListener;
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeOutAnimator;
    private ValueAnimator rotateAnimator;
    /**
     * One-shot flag: the next header fetched, search or tutorial, clears it and starts a fade-in.
     */
    private boolean needsLayout;
    /**
     * Extra vertical shift added to the height used for centring; it is also the header's top when
     * the list has no children.
     */
    private int offset = 0;
    /**
     * True only while getItemOffsets runs; animation frames arriving then are not passed to the
     * listener.
     */
    private boolean ignoreOffsets = false;
    private boolean imapActivation = false;
    /**
     * When false, an empty adapter shows the empty view even with no search running.
     */
    private boolean hasMessagesOnServer = true;
    /**
     * When false, onDraw treats the list as empty whatever its item count.
     */
    private boolean showHeader = true;
    private boolean tutorialShown = false;
    private int emptyImageRes;
    private int emptyTextRes;
    /**
     * showConnectionError uses errorImageRes, and errorTextRes becomes the subtitle of the search
     * header text.
     */
    private int errorImageRes;
    private int errorTextRes;

    private EmptyViewDecoration(int emptyImageRes, int emptyTextRes, int errorImageRes, int errorTextRes) {
        this.emptyImageRes = emptyImageRes;
        this.emptyTextRes = emptyTextRes;
        this.errorImageRes = errorImageRes;
        this.errorTextRes = errorTextRes;
    }

    /**
     * Search shows the empty view until its results turn the header on (setShowHeader).
     */
    public static EmptyViewDecoration createSearchEmptyState() {
        EmptyViewDecoration emptyViewDecoration = new EmptyViewDecoration(R.drawable.error_search, R.string.mapp_search_list_nothing_found,
                R.drawable.search_connection_error, R.string.offline_search_result);
        emptyViewDecoration.setShowHeader(false);
        return emptyViewDecoration;
    }

    public static EmptyViewDecoration createNoMailsState() {
        return createEmptyState(R.string.mapp_mails_list_no_mails_message);
    }

    public static EmptyViewDecoration createNoThreadsState() {
        return createEmptyState(R.string.thread_no_mails_message);
    }

    public static EmptyViewDecoration createNoThreadsInFolderState() {
        return createEmptyState(R.string.no_threads_in_this_folder);
    }

    public static EmptyViewDecoration createEmptyState(int emptyTextRes) {
        // Every non-search state shares the folder image and the offline error pair; only the
        // empty text differs.
        return new EmptyViewDecoration(R.drawable.empty_folder, emptyTextRes,
                R.drawable.virtual_connection_error, R.string.offline_virtual_result);
    }

    public static EmptyViewDecoration createNoMailsDefaultState() {
        return createEmptyStateForText(R.string.mapp_mails_list_no_mails_message);
    }

    public static EmptyViewDecoration createEmptyStateForText(int emptyTextRes) {
        return createEmptyState(emptyTextRes);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }


    /**
     * Only adapter position 0 gets a top offset: the search header's height, or the tutorial
     * header's when the search header isn't visible. Other items keep the default.
     */
    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        // Fetching a header here can start a fade-in, and its frames are kept from the listener
        // until this method ends.
        ignoreOffsets = true;
        super.getItemOffsets(rect, view, parent, state);
        int childAdapterPosition = parent.getChildViewHolder(view).getPosition();
        if (isHeaderVisible()) {
            if (childAdapterPosition == 0) {
                rect.top = getSearchHeader(parent).getHeight();
            }
        } else if (isTutorialShown()) {
            if (childAdapterPosition == 0) {
                rect.top = getTutorialHeader(parent).getHeight();
            }
        }
        ignoreOffsets = false;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Example: list height 1000, offset 0, a 200-tall search header and a 300-tall empty view
        // give contentTop 1200, so the view is drawn at (1200 − 300) / 2 = 450.
        int contentTop = parent.getHeight() + offset;

        if (isHeaderVisible()) {
            View header = getSearchHeader(parent);
            contentTop += header.getHeight();
            drawHeader(c, parent, header);
        } else if (isTutorialShown() || fadeInAnimator != null || fadeOutAnimator != null) {
            drawHeader(c, parent, getTutorialHeader(parent));
        }

        recyclerView = parent;

        // With showHeader off, as for a search with no results yet, the empty view is always
        // drawn.
        boolean emptyListView = isShowHeader() ? isEmptyList(parent) : true;

        // IMAP activation takes priority over the empty view.
        if (isImapActivation()) {
            View view = getImapActivationView(parent);
            drawView(c, view, centerOffset(contentTop, view));
        } else if (emptyListView) {
            View view = getEmptyView(parent);
            drawView(c, view, centerOffset(contentTop, view));
        }

        // Tags are rewritten on every frame, so code reading them from the RecyclerView sees the
        // current state.
        applyTags(parent, emptyListView);
    }

    private int centerOffset(int height, View headerView) {
        // Integer division drops any odd pixel.
        return (height - headerView.getHeight()) / 2;
    }

    private boolean isShowHeader() {
        return showHeader;
    }

    private boolean isEmptyList(RecyclerView parent) {
        // An empty adapter alone is not enough: a search must be running, or the server must have
        // reported no messages.
        return (searching || !hasMessagesOnServer) && parent.getLayoutManager().getItemCount() == 0;
    }

    private boolean isImapActivation() {
        return imapActivation;
    }

    private boolean isTutorialShown() {
        return tutorialShown;
    }

    private void applyTags(RecyclerView parent, boolean isEmptyList) {
        parent.setTag(R.id.mails_recycler_tag_key, isEmptyList);
        parent.setTag(R.id.no_connection_header_shown, searching && imageRes == R.drawable.search_no_connection);
        parent.setTag(R.id.messages_loading_error, searching);
        parent.setTag(R.id.messages_loading_error, searching);
        parent.setTag(R.id.imap_activation_tag_key, imapActivation);
        parent.setTag(R.id.tutorial_header_tag_key, tutorialShown);
    }

    public boolean isHeaderVisible() {
        // Stays true while a fade animator exists, so a header fading out after searching ends is
        // still drawn; a shown tutorial always hides it.
        return (searching || fadeInAnimator != null || fadeOutAnimator != null) && !isTutorialShown();
    }

    private void drawHeader(Canvas c, RecyclerView parent, View header) {
        // The header sits just above the first child only when that child is position 0, so it
        // scrolls away with the list. With no children it is drawn at offset.
        if (parent.getChildCount() > 0) {
            View firstChild = parent.getChildAt(0);
            if (parent.getChildViewHolder(firstChild).getPosition() == 0) {
                drawView(c, header, firstChild.getTop() - header.getHeight());
            }
        } else {
            drawView(c, header, offset);
        }
    }

    private void drawView(Canvas c, View view, int offset) {
        // Save and restore keep the translation from affecting later drawing.
        c.save();
        c.translate(0, offset);
        view.draw(c);
        c.restore();
    }

    private View getSearchHeader(RecyclerView parent) {
        if (searchHeader == null) {
            searchHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_header, parent, false);
        }
        // needsLayout is shared with getTutorialHeader, so whichever header is fetched first after
        // it is set gets the fade-in.
        if (needsLayout) {
            needsLayout = false;
            fadeIn(searchHeader, R.id.header_view);
        }

        ((ImageView) searchHeader.findViewById(R.id.image)).setImageResource(imageRes);
        ((TextView) searchHeader.findViewById(R.id.message)).setText(buildSearchText(parent.getContext()));
        // Image and text are bound again on every call, so a new state shows on the next draw.
        // Width is exactly the list's and height is unspecified, so the header takes its natural
        // height; it is laid out at the origin because canvas translation positions it.
        searchHeader.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
        searchHeader.layout(0, 0, searchHeader.getMeasuredWidth(), searchHeader.getMeasuredHeight());

        return searchHeader;
    }

    public View getTutorialHeader(RecyclerView parent) {
        if (tutorialHeader == null) {
            tutorialHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_header_view, parent, false);
        }
        if (needsLayout) {
            needsLayout = false;
            fadeIn(tutorialHeader, R.id.tutorial_header_container);
        }

        View tutorialClose = tutorialHeader.findViewById(R.id.tutorial_close);
        // The close listener is built lazily once a step is known; setTutorialStep rebuilds it if
        // the header already exists.
        if (tutorialTouchListener == null && tutorialStep != null) {
            tutorialTouchListener = new TutorialHandlers.CloseTouchListener(tutorialHeader.getContext(), tutorialStep);
        }
        if (tutorialTouchListener != null) {
            tutorialClose.setOnTouchListener(tutorialTouchListener);
        }

        tutorialHeader.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
        tutorialHeader.layout(0, 0, tutorialHeader.getMeasuredWidth(), tutorialHeader.getMeasuredHeight());

        return tutorialHeader;
    }

    private void fadeIn(View headerLayout, @IdRes int viewResId) {
        View content = headerLayout.findViewById(viewResId);
        // The content starts transparent and reaches full alpha over 500 ms after a 350 ms delay;
        // this decoration gets both frame and end callbacks.
        content.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        content.setAlpha(0f);
        fadeInAnimator = ObjectAnimator.ofFloat(content, View.ALPHA, 0f, 1f);
        fadeInAnimator.setDuration(500);
        fadeInAnimator.setStartDelay(350);
        fadeInAnimator.addUpdateListener(this);
        fadeInAnimator.addListener(this);
        fadeInAnimator.start();
    }

    private void fadeOut(View headerLayout, @IdRes int viewResId) {
        // Cleared here so onLoadingFinished doesn't start a second fade-out.
        headerFadePending = false;
        View content = headerLayout.findViewById(viewResId);
        content.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        fadeOutAnimator = ObjectAnimator.ofFloat(content, View.ALPHA, 1f, 0f);
        fadeOutAnimator.setDuration(500);
        fadeOutAnimator.setStartDelay(500);
        fadeOutAnimator.addUpdateListener(this);
        fadeOutAnimator.addListener(this);
        fadeOutAnimator.start();
    }

    private View getEmptyView(RecyclerView parent) {
        if (emptyView == null) {
            emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_empty_view, parent, false);
        }
        ((ImageView) emptyView.findViewById(R.id.image)).setImageResource(emptyImageRes);
        TranslationUtils.setText(((TextView) emptyView.findViewById(R.id.text)), emptyTextRes);
        // Rebound and measured again on every draw.
        layoutView(emptyView, parent);
        return emptyView;
    }

    private View getImapActivationView(RecyclerView parent) {
        if (imapActivationView == null) {
            imapActivationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.imap_activation_view, parent, false);
            // Measured only when first inflated, unlike the empty view.
            layoutView(imapActivationView, parent);
        }
        // Called on every draw but creates an animator only when none exists; cancelAnimations
        // clears it, so the next draw starts a new one.
        startRotation();
        return imapActivationView;
    }

    private void startRotation() {
        if (rotateAnimator == null) {
            // One full turn from 360 to 0 every 1200 ms, repeating until cancelled; its frames
            // reach the listener.
            rotateAnimator = ObjectAnimator.ofFloat(imapActivationView.findViewById(R.id.progress), View.ROTATION, 360f, 0f);
            rotateAnimator.setDuration(1200);
            rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.addUpdateListener(this);
            rotateAnimator.start();
        }
    }

    private void layoutView(View view, ViewGroup parent) {
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private Spannable buildSearchText(Context context) {
        String titleText = context.getString(titleRes);
        String subtitleText = context.getString(errorTextRes);
        // Example: a title of "Searching" (9 chars) gives "Searching " followed by the subtitle,
        // with the colour span covering [0, 9) only.
        Spannable spannable = new SpannableString(titleText + " " + subtitleText);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_primary_inverse_normal)), 0,
                titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public void setShowHeader(boolean showHeader) {
        // Redraws only on a real change.
        if (this.showHeader != showHeader) {
            this.showHeader = showHeader;
            invalidateView();
        }
    }

    public void onLoadingFinished() {
        searching = false;
        // If the fade-in is still running, its end handler starts the fade-out instead, since
        // searching is now false.
        if (fadeInAnimator == null && headerFadePending && searchHeader != null) {
            fadeOut(searchHeader, R.id.header_view);
        }
    }

    public void resetTutorial() {
        if (tutorialHeader != null) {
            tutorialShown = false;
            // The fields are cleared before cancel because cancel reports onAnimationEnd; with
            // both already null that handler matches neither animator and starts no fade-out.
            ValueAnimator oldFadeIn = fadeInAnimator;
            ValueAnimator oldFadeOut = fadeOutAnimator;
            fadeInAnimator = null;
            fadeOutAnimator = null;
            if (oldFadeIn != null) {
                oldFadeIn.cancel();
            }
            if (oldFadeOut != null) {
                oldFadeOut.cancel();
            }
            // Dropping the view means the next tutorial header fetch inflates a fresh one.
            tutorialHeader = null;
            tutorialStep = null;
            tutorialTouchListener = null;
            if (recyclerView != null) {
                ((RecyclerView) recyclerView).invalidateItemDecorations();
                recyclerView.invalidate();
            }
        }
    }

    public void showSearching() {
        // Unlike the other two show* methods, this one does not invalidate.
        showState(R.drawable.search_result_loading, R.string.offline_search_searching);
    }

    public void showNoConnection() {
        showState(R.drawable.search_no_connection, R.string.offline_search_no_connection);
        invalidateView();
    }

    public void showConnectionError() {
        showState(errorImageRes, R.string.offline_search_connection_error);
        invalidateView();
    }

    public void setImapActivationInProgress(boolean imapActivation) {
        this.imapActivation = imapActivation;
        invalidateView();
    }

    /**
     * A folder with no mails on the server shows the empty view even when no search runs.
     */
    public void setHasMessagesOnServer(boolean hasMessagesOnServer) {
        if (this.hasMessagesOnServer != hasMessagesOnServer) {
            this.hasMessagesOnServer = hasMessagesOnServer;
            invalidateView();
        }
    }

    public void setTutorialStep(TutorialPresenter.TutorialView tutorialStep) {
        // Also arms needsLayout, so the tutorial header fades in on its next fetch; decorations
        // are invalidated so position 0 gets its top gap.
        tutorialShown = true;
        needsLayout = true;
        this.tutorialStep = tutorialStep;
        if (tutorialHeader != null) {
            tutorialTouchListener = new TutorialHandlers.CloseTouchListener(this.tutorialHeader.getContext(), this.tutorialStep);
        }
        if (recyclerView != null) {
            ((RecyclerView) recyclerView).invalidateItemDecorations();
            recyclerView.invalidate();
        }
    }

    private void invalidateView() {
        if (recyclerView != null) {
            recyclerView.invalidate();
        }
    }

    private void showState(int imageRes, int titleRes) {
        // Only the switch from not searching to searching resets animations and arms the fade-in;
        // repeated calls just change image and title.
        if (!searching) {
            cancelAnimations();
            needsLayout = true;
        }
        searching = true;
        this.imageRes = imageRes;
        this.titleRes = titleRes;

    }

    private void cancelAnimations() {
        // When cancelling the fade-in reports onAnimationEnd while searching is still false, that
        // handler can start a fade-out; the fade-out check runs afterwards, so that one is
        // cancelled too.
        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
            fadeInAnimator = null;
        }
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    public void setAnimationListener(AnimationListener mListener) {
        this.animationListener = mListener;
    }

    public void clearAnimationListener() {
        this.animationListener = null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Frames during getItemOffsets are suppressed.
        if (animationListener != null && !ignoreOffsets) {
            animationListener.onAnimationUpdate();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A finished fade-in leads straight to a fade-out unless a search is still running. In
        // that case the fade-out waits for onLoadingFinished.
        if (animation == fadeInAnimator) {
            fadeInAnimator = null;
            if (searching) {
                headerFadePending = true;
            } else if (searchHeader != null) {
                fadeOut(searchHeader, R.id.header_view);
            } else if (tutorialHeader != null) {
                fadeOut(tutorialHeader, R.id.tutorial_header_container);
            }
        } else if (animation == fadeOutAnimator) {
            fadeOutAnimator = null;
        }
        // Sent on every end, fade-in or fade-out, even while ignoreOffsets is set.
        if (animationListener != null) {
            animationListener.onAnimationUpdate();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public void release() {
        // The listener is cleared first so the cancellations don't call back into it.
        clearAnimationListener();
        cancelAnimations();
    }

    /**
     * Called on each frame of this decoration's animators and when a fade ends.
     */
    public interface AnimationListener {
        void onAnimationUpdate();
    }

}
