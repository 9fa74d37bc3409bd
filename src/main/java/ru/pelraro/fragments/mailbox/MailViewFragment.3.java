package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Tracker;
import ru.pelraro.ctrl.dialogs.SaveMultipleToCloudProgress;
import ru.pelraro.ctrl.dialogs.SaveToCloudBaseProgress;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.MessageReadDurationEvaluator;
import ru.pelraro.ui.MailViewHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.ToolbarAnimatorProvider;
import ru.pelraro.uikit.toolbar.ToolbarAnimator;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.Snackbars;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener, AttachmentsAdapter.Callback, SmartReplyAdapter.OnReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions, MailboxStateListener,
        MessageViewCallbacks, ItemSelectionListener, FooterContainer.FooterParent, CommandWithDelegate,
        DialogCallbacks, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {

    private final static Log log = Log.getLog(MailViewFragment.class);

    private boolean contentLoaded;
    private MailViewDelegate delegate;
    private CheckableImageView favoriteButton;
    private CheckableImageView checkableImage;
    private View progressView;
    private View retryBlock;
    private View accessDeniedBlock;
    private View unableToLoadView;
    private View retryButton;
    private View commandsPanel;
    private ToggleButton toggleButton;
    private TextView attachCountLabel;
    private LinearLayout noticeContainer;
    private MailViewHost viewHost;
    private View showImagesLayout;
    private ViewGroup readMsgAdBlock;
    private LinearLayout fromToLayout;
    private RelativeLayout fromAddrBlockContainer;
    private MailApplication application;
    private CategoryViewModel categoryViewModel;
    private HeaderInfo headerInfo;
    private TextView subjectView;
    private TextView dateView;
    private MailMessageContainer messageContainer;
    private MailWebView webView;
    @Nullable
    private MailMessageContent messageContent;
    private View attachCounterView;
    private RecyclerView attachRecycler;
    private ViewGroup contentView;
    private AdsOverlay adsOverlay;
    private FooterContainer<FooterSections> footerController;
    private AttachClickHolder stateHolder = new AttachClickHolder();
    private AttachInformation selectedAttach = null;
    private State state = State.INITIALIZATION_STARTED;
    private State pendingState = null;
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    private boolean isPrimaryFragment = false;
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailViewFragment.this.reloadMessage(false);
        }
    };
    private View.OnClickListener enterPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailViewFragment.this.reloadMessage(true);
        }
    };

    @Override
    protected void onInitializationFailed() {
        super.onInitializationFailed();
        pendingState = null;
        setState(State.INITIALIZATION_ERROR);
    }

    @Override
    public View createAndInitView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d(System.currentTimeMillis()+" onCreateView start");

        final View v = inflater.inflate(getContainerLayoutRes(), container, false);
        v.setTag(R.id.tag_item_id, (long) headerInfo.getMailMessageId().hashCode());

        contentView = (ViewGroup) inflater.inflate(R.layout.mailview_header, null);
        noticeContainer = (LinearLayout) contentView.findViewById(R.id.notice_container);
        commandsPanel = inflater.inflate(R.layout.mailview_toggle_view, null);

        messageContainer = (MailMessageContainer) v.findViewById(R.id.mailbox_mailmessage_content_view);
        messageContainer.setScrollListener(scrollRegistry);
        messageContainer.setNeedDrawBody(true);
        showImagesLayout = contentView.findViewById(R.id.show_images_layout);
        showImagesLayout.setVisibility(View.GONE);
        showImagesLayout.setOnClickListener(showImagesButtonListener);
        webView = messageContainer.getWebView();
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getAppContext()), "SubmitHandlerJsBridge");
        webView.addActionModeListener(this);
        MailWebView.ActionModeListener activity = getActivity() instanceof MailWebView.ActionModeListener
                ? (MailWebView.ActionModeListener) getActivity() : null;
        if (activity != null) {
            webView.addActionModeListener(activity);
        }
        webView.setVisibility(View.INVISIBLE);
        setupWebView();

        messageContainer.setHeader(contentView);
        updateHeaderPadding(false);

        progressView = contentView.findViewById(R.id.progress_bar);
        retryBlock = contentView.findViewById(R.id.retry_block);
        retryButton = contentView.findViewById(R.id.retry);
        retryButton.setOnClickListener(retryClickListener);

        accessDeniedBlock = contentView.findViewById(R.id.access_denied_block);
        accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(enterPasswordClickListener);

        unableToLoadView = contentView.findViewById(R.id.unable_to_load_message);
        attachCountLabel = (TextView) contentView.findViewById(R.id.mailbox_attach_count_label);
        attachCounterView = contentView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
        subjectView = (TextView) contentView.findViewById(R.id.mailbox_mailmessage_content_theme);
        dateView = (TextView) contentView.findViewById(R.id.mailbox_mailmessage_content_date);
        favoriteButton = (CheckableImageView) contentView.findViewById(R.id.mailbox_mailmessage_content_flagged);
        favoriteButton.setImageDrawable(getFlagIcon(getContext()));
        favoriteButton.setOnClickListener(new MailViewFragment.FlagClickListener());
        checkableImage = (CheckableImageView) contentView.findViewById(R.id.mailbox_mailmessage_content_readed);
        checkableImage.setImageDrawable(createContainer(getContext()));
        checkableImage.setOnClickListener(new MailViewFragment.ContentClickListener());
        toggleButton = (ToggleButton) commandsPanel.findViewById(R.id.toggle_btn);
        toggleButton.setEnabled(false);
        updateToggleWidth();
        fromToLayout = (LinearLayout) contentView.findViewById(R.id.from_to_layout);
        inflater.inflate(getHeaderLayoutRes(), fromToLayout, true);
        fromAddrBlockContainer = (RelativeLayout) fromToLayout.findViewById(R.id.from_addr_block_container);
        readMsgAdBlock = (ViewGroup) contentView.findViewById(R.id.read_msg_ad_block);
        bindHeader(headerInfo, false);
        attachRecycler = (RecyclerView) contentView.findViewById(R.id.attachments_gallery);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachRecycler.setLayoutManager(layoutManager);

        if (isLoaderActive()) {
            initMailLoader();
        }

        log.d(System.currentTimeMillis()+" onCreateView finish");
        if (state == State.INITIALIZATION_STARTED) {
            setState(State.INITIALIZATION_FINISHED);
        }

        footerController = new FooterContainer<>(getActivity(), this);
        scrollRegistry.register(ScrollRegistry.Position.MESSAGE_SHOWED, new ContainerScrollListener());
        createAdHolder();
        return v;
    }

    public static Drawable createContainer(Context context){
        StateListDrawable states = new StateListDrawable();
        Drawable statePressedOn = context.getDrawable(R.drawable.ic_unread_checked).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.contrast_primary));
        states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_unread_checked).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.contrast_primary_disabled));
        states.addState(new int[] {android.R.attr.state_checked}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_unread_normal).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.gray_normal));
        states.addState(new int[] {android.R.attr.state_enabled}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_unread_normal).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.gray_disabled));
        states.addState(StateSet.WILD_CARD, statePressedOn);
        return states;
    }
    public static Drawable getFlagIcon(Context context){
        StateListDrawable states = new StateListDrawable();
        Drawable statePressedOn = context.getDrawable(R.drawable.ic_flag_checked).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.ic_flag_checked));
        states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_flag_checked).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.ic_flag_checked_disabled));
        states.addState(new int[] {android.R.attr.state_checked}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_flag_normal).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.gray_normal));
        states.addState(new int[] {android.R.attr.state_enabled}, statePressedOn);

        statePressedOn = context.getDrawable(R.drawable.ic_flag_normal).mutate();
        statePressedOn.setTint(ContextCompat.getColor(context,R.color.gray_disabled));
        states.addState(StateSet.WILD_CARD, statePressedOn);
        return states;
    }

    protected void checkFolderPassword() {
        runAccessEvent(new FolderPasswordCheck(this, headerInfo.getFolderId()));
    }

    public void updateHeaderPadding(boolean animate) {
        if (contentView != null && viewHost != null) {
            int top = viewHost.getHeaderTopPadding(animate);
            contentView.setPadding(contentView.getPaddingLeft(), top, contentView.getPaddingRight(), contentView.getPaddingBottom());
            webView.requestLayout();
        }
    }

    ToolbarAnimator.VisibilityChecker getToolbarVisibilityChecker() {
        if (scrollChecker == null) {
            scrollChecker = new ToolbarScrollChecker();
        }
        return scrollChecker;
    }

    private void updateToggleWidth() {
        int minWidth = (int) (toggleButton.getPaddingLeft() + toggleButton.getPaddingRight() + Math.max(
                toggleButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()),
                toggleButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase())
        ));
        commandsPanel.setMinimumWidth(minWidth);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setLongClickable(true);
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        state.onViewCreated(this);
        super.onViewCreated(view, savedInstanceState);
    }

    public void finishActionMode() {
        if (webView != null) {
            webView.finishActionMode();
        }
    }

    protected void clearNotificationIfVisible() {
        String visibleId = headerInfo == null ? null : headerInfo.getMailMessageId();
        if (visibleId != null && viewHost != null && viewHost.isMessageVisible(visibleId)) {
            clearNotification2();
        }
    }

    public void clearNotification2() {
        final String mailMessageId = headerInfo == null ? null : headerInfo.getMailMessageId();
        if (mailMessageId != null) {
            final ClearNotificationParams clearNotificationParams = new ClearNotificationParams.Builder(headerInfo.getAccountName())
                    .setMessageIds(headerInfo.getMailMessageId())
                    .build();
            NotificationHandler.from(getActivity())
                    .clearNotification(clearNotificationParams);
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            log.e("Mail view fragment invoked with null arguments");
            return;
        }
        HeaderInfo info = (HeaderInfo) bundle.getParcelable("extra_mail_header_info");
        log.d("Header argument is '" + info);
        if (info != null) {
            headerInfo = info;
        }
        if (!isPrimaryFragment) {
            isPrimaryFragment = getArguments().getBoolean("extra_is_primary_fragment");
        }
    }

    public void cancelPendingLoad() {
        readTimer.startReading();
    }

    public void restoreReadTimer() {
        if (readTimer.stopReading()) {
            long timeSpent = readTimer.getReadingTime();
            recordReadDuration(timeSpent);
        }
    }

    private void recordReadDuration(long timeSpent) {
        sendLeaveAnalytics(timeSpent);
        sendReadDurationAnalytics(timeSpent, getContext());
    }

    @Analytics
    private void sendLeaveAnalytics(long duration) {
        final Map<String, String> paramsImmediate = new LinkedHashMap<>();
        Map<String, String> paramsDelayed = new LinkedHashMap<>();

        final String transitionName = String.valueOf("leave");
        paramsDelayed.put("Action", transitionName);
        paramsImmediate.put("Action", transitionName);
        paramsDelayed.put("message_id", String.valueOf(getMailMessageId2()));
        paramsDelayed.put("account", String.valueOf(getAccount()));
        paramsDelayed.put("view_time", String.valueOf(duration));

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        final boolean isStubContext = context instanceof AnalyticsAware;

        if (!isStubContext) {
            Tracker tracker = AnalyticsTracker.from(context);
            tracker.logEvent("Message_Action", paramsImmediate);
            tracker.logDelayedEvent("Message_Action", paramsDelayed);
        }
    }

    @Analytics
    private void sendReadDurationAnalytics(long duration, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        final MessageReadDurationEvaluator readDurationEvaluator = new MessageReadDurationEvaluator();
        params.put("length", String.valueOf(readDurationEvaluator.evaluate(duration)));
        final boolean abort = readDurationEvaluator.abort();
        if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("Message_View_Read_Action", params);
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onPause() {
        super.onPause();
        state.onPause(this);
        getActivity().overridePendingTransition(0, R.anim.fade_out);

        if (adBannerHolder != null) {
            requestAdsSync();
            adBannerHolder.getBannerView().pause();
        }
    }

    private void requestAdsSync() {
        ((MailApplication)getAppContext()).getDataManager().getAdsManager().tracker(Advertising.Location.MESSAGE)
                .requestSync();
    }

    @SuppressLint("NewApi")
	@Override
    public void onResume() {
        state.onResume(this);
        super.onResume();
        if (pendingState != null) {
            setState(pendingState);
            pendingState = null;
        }
        attachLoader.clearState();
        if (adBannerHolder != null) {
            adBannerHolder.getBannerView().resume();
        }
        viewTracker.onResumed();
    }

    public void initToolbar() {
        if (getActivity() == null || messageContainer == null) {
            return;
        }
        toolbarAnimator = ((ToolbarAnimatorProvider) getActivity()).getToolbarAnimator();
        ToolbarAnimator.AnimatedView animatedView = getAnimatedView(getActivity());
        scrollRegistry.register(ScrollRegistry.Position.TOOLBAR, new ToolbarScrollListener(getActivity(), animatedView));

        messageContainer.setClickListener(new MailMessageContainer.ClickListener(){

            @Override
            public void onClicked() {
                MailViewFragment.this.toolbarAnimator.show(true, true);
            }
        });
        messageContainer.setToolbarAnimator(toolbarAnimator);
    }

    private class ContainerScrollListener implements ScrollRegistry.OnScrollListener {

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer containerView, int w, int h) {
            if(analyticsListener != null) {
                final int currentPosition = messageContainer.getScrollContainerY() + h;
                int pageCount = containerView.getMaxScrollContainerY();
                sendScrollEvents(currentPosition, pageCount);
            }
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {

        private final boolean disabled;

        @Override
        public String evaluate(Object param) {
            return evaluateBanner((String) param);
        }

        BannerAnalyticsEvaluator(Boolean isVideo) {
            disabled = !isVideo;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String evaluateBanner(String param) {
            return "banner";
        }
    }

    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private AdsOverlay.Releasable bannerCallback;

        BannerScrollListener(@NonNull AdsOverlay.Releasable callback) {
            bannerCallback = callback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer containerView, int w, int h) {
            bannerCallback.release();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class BannerRectProvider extends BannerVisibilityTracker {

        BannerRectProvider(Context context, Advertising.Location bannerLocation, ProviderBannerAdapter adapter) {
            super(context, bannerLocation, adapter);
        }

        // Visible part of the banner, clipped to the message container
        @Override
        void onBannerVisible(BannersAdapter.BannerHolder bannerHolder, RectF rect) {
            final int height = messageContainer.getHeight();
            rect.set(contentView.getLeft(),
                    Math.max(0, Math.min(contentView.getBottom() - bannerHolder.itemView.getHeight(), height)),
                    contentView.getRight(),
                    Math.max(0, Math.min(contentView.getBottom(), height)));
        }
    }

    private class ToolbarScrollChecker implements ToolbarAnimator.VisibilityChecker {

        @Override
        public boolean canHide() {
            return !isActiveFragment() || !(isAboveToolbar() || isNearBottom());
        }

        public boolean isAboveToolbar() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }

        public boolean isNearBottom() {
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }
    }

    private final class ContentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleRead();
            }
        }

    }

    private final class FlagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleFlag();
            }
        }

    }

    @Analytics
    private void saveAttachmentsToCloud() {
        if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty()) {
            String unsupportedText = getResources().getQuantityString(R.plurals.save_to_cloud_unsupported_attachments, messageContent.getAttachCount());
            Snackbars.from(getActivity()).make().message(unsupportedText).error().show();
        } else {
            SaveToCloudBaseProgress progressDialog = (SaveToCloudBaseProgress) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
            if (progressDialog == null) {
                stateHolder.resetClickListener();
                progressDialog = SaveMultipleToCloudProgress.newInstanceForAttachments(getResources(), messageContent);
                progressDialog.setResultTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
                getFragmentManager().beginTransaction()
                        .add(progressDialog, "SAVE_ATTACH_TO_CLOUD")
                        .commitAllowingStateLoss();
            }
        }
        final ContextWrapper activity = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("SaveToCloud"));

        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).logEvent("Message_Attach_Action", params);
        }
    }

    private void saveAttachToCloud(Attach clicked) {
        SaveToCloudBaseProgress progressDialog = (SaveToCloudBaseProgress) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
        if (progressDialog == null) {
            stateHolder.setAttachClickListener(clicked);
            progressDialog = SaveMultipleToCloudProgress.newInstanceForAttach(getResources(), clicked);
            progressDialog.setResultTarget(this, RequestCode.SAVE_TO_CLOUD);
            getFragmentManager().beginTransaction()
                    .add(progressDialog, "SAVE_ATTACH_TO_CLOUD")
                    .commitAllowingStateLoss();
        }
    }

    private class AttachClickListener implements View.OnClickListener {
        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            if (attach != null) {
                saveAttachToCloud(attach);
            }
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {
        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String saveName) {
            runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation,
                    messageContent.getId(), accountEmail, saveName));
        }
    }
}
