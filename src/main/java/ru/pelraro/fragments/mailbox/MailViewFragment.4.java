package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MessageBannersAdapter;
import ru.pelraro.fragments.adapter.MessageItemsAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.utils.ExpandCollapseAnimator;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.TimeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener,
        MessageItemsAdapter.Listener,
        SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback,
        MailFooterState.MailFooterActions,
        MailboxStateListener,
        MailboxView,
        MessageContentListener,
        FooterContainer.FooterParent,
        MessageActionsListener,
        ItemSelectionListener, BubblePopupWindow.PopupListener,
        LoadHeaderInfoEvent.Receiver {

    private final static Log log = Log.getLog(MailViewFragment.class);
    private CheckableImageView checkableImageView;
    private LetterView ccAddrBlock;

    private MailMessageContainer messageContainer;
    private MailWebView webView;
    private View contentView;
    private View hiddenBlock;
    private View attachmentsView;
    private View errorView;
    private ProgressDialog dialog;
    private View bottomPanel;
    private View ccDivider;
    private ToggleButton hiddenBlockToggle;
    private TextView senderView;
    private ViewGroup bannerContainer;
    private ViewStateHolder attachLoader;
    private CommonDataManager dataManager;
    private MailApplication application;
    private ExpandCollapseAnimator blockAnimator;
    private MessageItemsAdapter adapter;
    private CategoryViewModel categoryViewModel;
    @Nullable
    private AnalyticsEventListener analyticsListener;
    private FooterContainer<FooterSections> footerController;
    @Nullable
    private MailMessageContent messageContent;
    private AttachClickHolder stateHolder = new AttachClickHolder();
    private AttachInformation selectedAttach = null;
    private MessageBannersAdapter bannersAdapter;

    private boolean adsShown = false;
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    private ReadDurabilityDelegate clickHandler = new ReadDurabilityDelegate();

    private class AddressClickListener implements View.OnClickListener {

        private final AddressViewModel address;

        private AddressClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Analytics
        @Override
        public void onClick(View v) {
            openContactInfo(address);
            // When the fragment is detached there is no activity, so an AnalyticsAware placeholder
            // is used and the instanceof check below skips tracking.
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new AnalyticsAware();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("contactTap"));
            // Tracking happens only for a real activity; the placeholder always fails this check.
            if (!(activity instanceof AnalyticsAware)) {
                AnalyticsTracker.getTracker(activity).track("Message_Action", params);
            }
        }
    }

    private class AddressLongClickListener implements View.OnLongClickListener {

        private final AddressViewModel address;

        private AddressLongClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Analytics
        @Override
        public boolean onLongClick(View view) {
            showBubblePopup(view, address);
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new AnalyticsAware();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("contactLongTap"));
            // Same guard as the tap listener: a detached fragment sends no event.
            if (!(activity instanceof AnalyticsAware)) {
                AnalyticsTracker.getTracker(activity).track("Message_Action", params);
            }
            return true;
        }
    }

    private class BannerRectProvider extends BannerScrollListener {

        BannerRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter nativeAdapter) {
            super(context, location, nativeAdapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            // Reports where the header banner sits inside the message container so visibility can
            // be judged from the visible area, not the full banner.
            int height = messageContainer.getHeight();
            // The top edge is the container bottom minus the banner height, and both edges are
            // clamped into [0, container height]. Example: height 800, bottom 900, banner 150
            // gives top 750 and bottom 800, so only the on-screen part counts.
            rect.set(bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), height)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), height)));
        }
    }

    private class BottomAdRectProvider extends BannerScrollListener {

        BottomAdRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter nativeAdapter) {
            super(context, location, nativeAdapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            // The footer controller knows where its own items are placed, so it fills the rect for
            // a bottom banner.
            footerController.computeBounds(holder.itemView, rect);
        }
    }

    private static class BannerScrollForwarder implements ScrollRegistry.OnScrollListener {
        @NonNull
        private MessageBannersAdapter.ScrollHandler scrollHandler;

        BannerScrollForwarder(@NonNull MessageBannersAdapter.ScrollHandler scrollHandler) {
            this.scrollHandler = scrollHandler;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int scrollX, int scrollY) {
            scrollHandler.onScroll();
            // Returning LISTENING keeps this forwarder registered, so every scroll reaches the
            // banner scroll handler.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private interface SaveNameCallback {
        void accept(String fileName);
    }

    private class SaveAttachCallback implements SaveNameCallback {

        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation){
            this.attachInformation=attachInformation;
        }

        @Override
        public void accept(String fileName) {
            // Uses messageContent without a null check, so this callback is only meaningful once a
            // message has loaded.
            runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(),
                    accountEmail, fileName));
        }
    }

    private class BodyImageSaveListener implements SaveNameCallback {
        private final String attachPath;

        public BodyImageSaveListener(String attachPath) {
            this.attachPath = attachPath;
        }

        @Override
        public void accept(String fileName) {
            // The chosen name is treated as a directory, and the image is always written as
            // attach.png inside it.
            runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, fileName + "/attach.png"));
        }
    }

    private final class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks that arrive after the fragment has left its activity are ignored.
            if (getActivity() != null) {
                onActionClick();
            }
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared so a second call does nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        attachLoader.resume();
        if (bannersAdapter != null) {
            bannersAdapter.hide();
        }
        // Reading time is sent only if stopReading reports that a reading session was actually
        // running.
        if (clickHandler.stopReading()) {
            sendReadingTime(clickHandler.getReadingTime(), getContext());
        }
    }

    @Override
    public void onDestroyView() {
        log.d("onDestroyView");
        dismissDialog();
        dataManager.unregisterObserver(moneyObserver);

        // The web view is detached from its parent before destroy, and the field is nulled so
        // later callbacks see no view.
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // The animator holds the hidden block view, so it is released along with the view
        // hierarchy.
        blockAnimator = null;

        // The superclass runs last, after this fragment's own views are torn down.
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showLoadedMessage() {
        // Either the content or the view hierarchy may not be ready yet; the body is shown only
        // when both exist.
        if (messageContent == null) {
            return;
        }

        if (senderView == null) {
            return;
        }

        log.d("loaded messageContent = " + messageContent.getId());
        bindHeader(createHeaderInfo(messageContent), true);

        updateAttachments();
        appendScriptIfNeeded();
        //needed for refresh actions options in action bar
        getActivity().invalidateOptionsMenu();

        // Runs after the header and attachments are bound so listeners see a fully shown message.
        notifyBodyLoaded();
    }

    public void notifyBodyLoaded() {
        // Only the fragment on screen reports a loaded body, so pages kept offscreen do not count
        // as opened.
        if (isActiveFragment() && messageContent != null) {
            dataManager.onEmailBodyLoaded(messageContent);
        }
    }

    @Analytics
    public void trackAdsReadView() {
        refreshContactState();
        stopBanners();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Tracking is disabled when the header is hidden, so the banner event is sent only with a
        // visible header.
        BannerAnalyticsEvaluator bannerAnalyticsEvaluator = new BannerAnalyticsEvaluator(isHeaderVisible());
        params.put("type", String.valueOf(bannerAnalyticsEvaluator.evaluateBanner("banner")));
        boolean bannerAnalyticsDisabled = bannerAnalyticsEvaluator.isDisabled();
        if (!(activity instanceof AnalyticsAware) && !bannerAnalyticsDisabled) {
            AnalyticsTracker.getTracker(activity).track("ads_readmsg_View", params);
        }

    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        @Override
        public String evaluate(Object object) {
            return evaluateBanner((String) object);
        }

        BannerAnalyticsEvaluator(Boolean isHeaderVisible) {
            // Disabled is the inverse of header visibility; unboxing fails if null is passed.
            disabled = !isHeaderVisible;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String evaluateBanner(String object) {
            // Always returns "banner" whatever the argument is.
            return "banner";
        }
    }

    public void appendScriptIfNeeded() {
        // The script is appended only after ads have been shown and content exists.
        if (adsShown && messageContent != null) {
            runAccessEvent(new AppendScriptToMessageEvent(this, messageContent.getFormattedBodyHtml()));
        }
    }

    @SuppressLint("NewApi")
    private void loadHtmlBody(String html) {
        // A mailbox feature picks which base host string is used; the scheme is always https.
        String baseUrl = "https://" + getString(CommonDataManager.from(getContext())
                .getMailboxContext()
                .isFeatureSupported(MailFeature.NULL_WEBVIEW_BASE_URL) ? R.string.null_webview_base_host : R.string.webview_base_host);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        PerformanceMonitor performanceMonitor = PerformanceMonitor.getInstance(getContext());
        // Handing the HTML to the web view ends the content-load trace and starts the render
        // trace.
        performanceMonitor.getLoadMessageContentTrace().stop();
        performanceMonitor.getRenderHtmlTrace().start();
    }

    @Override
    public void onItemSelected(int position) {
        if (messageContainer != null) {
            PerformanceMonitor.getInstance(getAppContext()).getDomLoadedTrace().stop();
            // The position value is passed on as the content height of the container.
            messageContainer.setContentHeight(position);
        }
        clickHandler.onVisible();
    }

    @Analytics
    @Override
    public void onItemDeselected(int position) {
        if (messageContainer != null) {
            // The current content height is used as the scrolled amount when computing scroll
            // analytics.
            updateScrollPosition(messageContainer.getContentHeight());
            // Invalidating the registry after the scroll position is read keeps stale listeners
            // from firing on the deselected page.
            scrollRegistry.invalidate(messageContainer);
            PerformanceMonitor performanceMonitor = PerformanceMonitor.getInstance(getAppContext());
            performanceMonitor.getNewMessageTrace().stop();
            performanceMonitor.getOpenMailByPushTrace().stop();
            performanceMonitor.getRenderHtmlTrace().stop();
            if (hasReplacedSignature()) {
                trackSignatureView();
            }
        }

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("html_thumbnail_shown", String.valueOf(hasHtmlThumbnail()));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.getTracker(activity).track("MessageView_Event", params);
        }
    }

    @Analytics
    private void trackSignatureView() {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.getTracker(activity).track("FinesURLIdSig_View", params);
        }
    }

    private boolean hasReplacedSignature() {
        MailMessageContent mailContent = getMailContent();
        // Detects a replaced signature by a marker string in the formatted body.
        return mailContent != null && mailContent.getFormattedBodyHtml().contains("mail-app-replaced-attr-sig");
    }

    @Keep
    private boolean hasHtmlThumbnail() {
        MailMessageContent mailContent = getMailContent();
        if (mailContent != null) {
            // True as soon as any attachment has non-empty thumbnail HTML; false with no content
            // or no such attachment.
            for (Attach attach : mailContent.getAttachList()) {
                if (!TextUtils.isEmpty(attach.getThumbnailHtml())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSubmitClick() {
        log.d("onSubmitClick");
        submit();
    }


    private void updateScrollPosition(int scrolledY) {
        // Scroll events need a listener and a positive scrolled amount; zero or less sends
        // nothing.
        if (analyticsListener != null && scrolledY > 0) {
            // If the content was never laid out, it is measured here with the parent's width and
            // an almost unbounded height, so the sum below has a real value.
            if (adapter != null && adapter.getItemCount() > 0 && contentView.getMeasuredHeight() == 0) {
                View scrollView = (View) contentView.getParent();
                contentView.measure(
                        View.MeasureSpec.makeMeasureSpec(scrollView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, View.MeasureSpec.AT_MOST)
                );
            }

            int footerHeight = footerController.onRefresh().getHeight();
            // Maximum scroll is the total height of banners, content, footer and scrolled part
            // minus the visible container, clamped at zero. Example: 100 + 200 + 1500 + 300 - 800
            // = 1300.
            int maxScroll = Math.max(
                    0,
                    scrolledY + bannerContainer.getHeight() +
                            contentView.getMeasuredHeight() + footerHeight - messageContainer.getHeight()
            );
            sendScrollEvents(messageContainer.getScrollContainerY(), maxScroll);
        } else {
            log.d("mAnalyticsEventListener is null object or MessageContainer height less zero");
        }
    }

    public void setAnalyticsEventListener(AnalyticsEventListener mAnalyticsEventListener) {
        analyticsListener = mAnalyticsEventListener;
    }

    private int getSmartReplyOffset() {
        // The offset points at the vertical middle of the smart reply section: its top plus half
        // its height.
        return footerController.getItemTop(FooterSections.SMART_REPLY)
                + (footerController.getItemHeight(FooterSections.SMART_REPLY) / 2);
    }

    private void sendScrollEvents(int scrollY, int maxScroll) {
        ScrollAnalyticEvent.MESSAGE_VIEW_SCROLL.sendEventIfNeeded(scrollY, maxScroll, this);
        ScrollAnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.sendEventIfNeeded(scrollY, maxScroll, this);
    }

    private void setupWebView() {
        configureWebView(webView);
        boolean isWebViewMixedSourcesEnabled = getConfiguration().isWebViewMixedSourcesEnabled();
        // Mixed content is either always allowed or never allowed, following the configuration.
        int mixedContentMode = isWebViewMixedSourcesEnabled ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        webView.getSettings().setMixedContentMode(mixedContentMode);
        PreferenceHostProvider preferenceHostProvider = new PreferenceHostProvider(getActivity().getApplicationContext(), "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        webView.getSettings().setUserAgentString(preferenceHostProvider.getUserAgent());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                log.d("Console message: " + message.message());
                // Messages are logged and then handled by the default client behaviour.
                return super.onConsoleMessage(message);
            }
        });
        registerForContextMenu(webView);
    }

    private void loadImagesIfNeeded() {
        // The loader is asked to restore only for messages with images or inline attachments.
        if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches())) {
            attachLoader.canRestore();
        }
    }

    private HeaderInfo createHeaderInfo(MailMessageContent messageContent) {
        return HeaderInfoBuilder.createFromContent(messageContent, headerInfo);
    }

    void setFlagged(boolean flagged) {
        favoriteButton.setChecked(flagged);
        // The button is enabled again whenever the flag state is set.
        favoriteButton.setEnabled(true);
    }

    private void bindHeader(HeaderInfo info, boolean isActive) {
        setSubjectText(info.getSubject());
        setActionsEnabled(info.isComparableWithMailMessage());
        setFlagged(info.isFlagged());
        setCheckedState(info.isNew());

        String formatted = TimeFormatter.getInstance().format(info.getTime(), getActivity().getApplicationContext());
        dateView.setText(formatted);
        dateView.setOnLongClickListener(new CopyToClipboardListener(R.string.clipboard_label_date, formatted));

        bindFromAddress(info, isActive);
        setupDetailsToggle();
        // The hidden block is inflated lazily, so address blocks are bound only once it exists.
        if (hiddenBlock != null) {
            bindAddressBlocks();
        }
    }

    private void rebindHeader() {
        // Falls back to the stored header info while the message content is not loaded.
        bindFromAddress(messageContent != null ? createHeaderInfo(messageContent) : headerInfo, false);
        if (hiddenBlock != null) {
            bindAddressBlocks();
        }
    }

    private void setSubjectText(String subject) {
        if (TextUtils.isEmpty(subject)) {
            // An empty or null subject is replaced by the placeholder text before the
            // copy-to-clipboard label is set.
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        senderView.setText(subject);
        senderView.setOnLongClickListener(new CopyToClipboardListener(R.string.clipboard_label_subject, subject));
    }

    protected void bindFromAddress(HeaderInfo info, boolean isActive) {
        findFromBlock();
        bindAddressFieldWithViews(LetterViewType.FROM, info.getFrom(), R.string.mailbox_from, commandsPanel, null);
    }

    protected void findFromBlock() {
        letterView = (LetterView) bannerContainer.findViewById(R.id.from_addr_block);
    }

    protected void findToBlock() {
        secondLetterView = (LetterView) bannerContainer.findViewById(R.id.to_addr_block);
    }

    protected void findCcBlock() {
        ccAddrBlock = (LetterView) bannerContainer.findViewById(R.id.cc_addr_block);
    }

    protected void findCcDivider() {
        ccDivider = bannerContainer.findViewById(R.id.cc_addr_block_top_divider);
    }

    protected void findToDivider() {
        bottomPanel = bannerContainer.findViewById(R.id.to_addr_block_top_divider);
    }

    protected void bindAddressField(LetterViewType type, String from, int msgFieldId) {
        bindAddressFieldWithViews(type, from, msgFieldId, null, null);
    }

    protected void bindAddressFieldWithViews(LetterViewType type, String from, int msgFieldId, View idView, View sentFromView) {
        LetterView letterViewBlock = type.getView(this);
        View labelView = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) labelView.findViewById(R.id.label)).setText(msgFieldId);
        // A plain empty view stands in when no id view is given, so the header always gets two
        // views.
        letterViewBlock.setHeaderViews(labelView, (idView != null) ? idView : new View(getActivity()));
        letterViewBlock.setVisibility(View.VISIBLE);
        // With no addresses the block shows the sent-from view if given, and is hidden otherwise;
        // addresses are loaded by an event only when the field is non-empty.
        if (TextUtils.isEmpty(from)) {
            letterViewBlock.clearAddresses();
            if (sentFromView != null) {
                letterViewBlock.addView(sentFromView, createAddressLayoutParams());
            } else {
                letterViewBlock.setVisibility(View.GONE);
            }
        } else {
            runAccessEvent(new LoadAddressesEvent(this, type, from));
        }
    }

    protected void updateMuteState(LetterViewType type, List<AddressViewModel> addresses) {
        if (type == LetterViewType.FROM) {
            // Reads the first address only, so a FROM list must not be empty.
            final boolean newMute = addresses.get(0).isMuted();
            // The options menu is refreshed only when the mute state really changes.
            if (isPrimaryFragment != newMute) {
                this.isPrimaryFragment = newMute;
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    protected void fillAddresses(LetterViewType type, List<AddressViewModel> addresses) {
        LetterView letterViewBlock = type.getView(this);
        // Existing bubbles are removed first so rebinding never duplicates addresses.
        letterViewBlock.clearAddresses();
        for (AddressViewModel address : addresses) {
            letterViewBlock.addView(createAddressBubble(address), createAddressLayoutParams());
        }
    }

    private static LinearLayout.LayoutParams createAddressLayoutParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }


    private void setupDetailsToggle() {
        if (commandsPanel != null) {
            hiddenBlockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The hidden block is inflated on the first toggle, bound, and then given its
                    // animator; later toggles reuse it.
                    if (hiddenBlock == null) {
                        LayoutInflater.from(getContext())
                                .inflate(getHiddenBlockLayoutRes(), bannerLayout, true);
                        hiddenBlock = bannerLayout.findViewById(R.id.hidden_block);
                        bindAddressBlocks();
                        blockAnimator = new ExpandCollapseAnimator(hiddenBlock);
                    }
                    if (toggleHiddenBlock(isChecked)) {
                        // Resize the toggle to fit its new label.
                        ViewGroup.LayoutParams params = buttonView.getLayoutParams();
                        params.width = hiddenBlockToggle.getPaddingLeft()
                                + hiddenBlockToggle.getPaddingRight()
                                + (int) hiddenBlockToggle.getPaint().measureText(
                                (isChecked ? hiddenBlockToggle.getTextOn() : hiddenBlockToggle.getTextOff())
                                        .toString().toUpperCase());
                        buttonView.setLayoutParams(params);
                    } else {
                        // If no animation started, the toggle goes back to its old state so it
                        // matches the block.
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    protected void bindAddressBlocks() {
        if (messageContent != null) {
            findToBlock();
            bindAddressField(LetterViewType.TO, messageContent.getTo(), R.string.mailbox_to);
            findCcBlock();
            bindAddressField(LetterViewType.CC, messageContent.getCC(), R.string.mailbox_cc);
            findCcDivider();
            // The CC and TO dividers are hidden when their fields are empty.
            ccDivider.setVisibility(TextUtils.isEmpty(messageContent.getCC()) ? View.GONE : View.VISIBLE);
            findToDivider();
            bottomPanel.setVisibility(TextUtils.isEmpty(messageContent.getTo()) ? View.GONE : View.VISIBLE);
        }
    }

    protected boolean toggleHiddenBlock(boolean show) {
        webView.invalidate();
        boolean isCurrentlyVisible = hiddenBlock.getVisibility() == View.VISIBLE;
        // Only a real change of visibility animates; asking for the current state returns false.
        if (isCurrentlyVisible && !show) {
            return blockAnimator.collapse();
        } else if (!isCurrentlyVisible && show) {
            return blockAnimator.expand();
        }
        return false;
    }

    private void addUnverifiedWarning() {
        ViewGroup notice = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.notice_header, bannerContainer, false);
        TextView warningMsg = (TextView) notice.findViewById(R.id.warning_message);
        warningMsg.setMovementMethod(LinkMovementMethod.getInstance());
        warningMsg.setText(buildUnverifiedWarningText(), TextView.BufferType.SPANNABLE);
        // Index 0 puts the warning above everything else in the banner container.
        bannerContainer.addView(notice, 0);
    }

    private CharSequence buildUnverifiedWarningText() {
        final String warningMessage = getString(R.string.unverified_sender_warning);
        // With no configured read-more URL, only the plain warning is shown, without a link.
        if (TextUtils.isEmpty(getConfiguration().getDkimMoreUrl())) {
            return warningMessage;
        }
        final String readMore = getString(R.string.read_more);
        final Spannable readMoreSpannable = new SpannableString(readMore);
        readMoreSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dkim_hyperlink)), 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        readMoreSpannable.setSpan(dkimLinkSpan, 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Two spaces separate the warning from the coloured, clickable read-more link.
        return TextUtils.concat(warningMessage, "  ", readMoreSpannable);
    }
}
