package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachCancelHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.adapter.SpacingItemDecoration;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.fragments.view.SmartReplyView;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.NotificationPromoPlate;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.MailViewFragmentHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

/**
 * Screen that shows one mail message with its header, attachments, smart replies, ad banners and
 * footer cards. Many callbacks arrive after the fragment may have been detached, so most paths
 * check isAdded() or null views first.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
        implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AttachmentsAdapter.Listener, SmartReplyAdapter.ReplyClickListener, LoadSmartReplyEvent.SmartReplyCallback,
        MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener, MailboxView,
        FooterContainer.FooterParent, ItemSelectionListener,
        CommandWithDelegate, BubblePopupWindow.Listener,
        LoadHeaderInfoEvent.Receiver {

    private CheckableImageView checkableImageView;
    private LetterView letterView;
    private ToggleButton toggleButton;
    private LinearLayout attachContainer;
    private View primaryView;
    private View secondaryView;

    private CommonDataManager dataManager;
    private RelativeLayout fromAddrBlockContainer;
    private MailApplication application;
    private CategoryViewModel categoryViewModel;
    private NotificationPromoPlate notificationPromoPlate;

    private HeaderInfo headerInfo;

    private MailMessageContainer messageContainer;
    private ProgressDialog progressDialog;

    @Nullable
    private MailMessageContent messageContent;

    private AttachmentsAdapter adapter;
    private ViewGroup bannerContainer;
    private MailFooterView attachmentsHelper;
    private AdBannerHolder adBannerHolder;
    private AdsOverlay bannersAdapter;
    private FooterContainer<FooterSections> footerController;

    private AttachClickHolder stateHolder = new AttachClickHolder();
    private AttachInformation selectedAttach = null;
    private ReadDurabilityDelegate clickHandler = new ReadDurabilityDelegate();
    private final AttachCancelHelper readEmailAdHelper = new AttachCancelHelper();
    private boolean adsLoading = false;
    private boolean adsShown = false;
    private AttachSaver attachSaver = new AttachSaver();

    /**
     * Routes a result from a started activity by request code. Every result, whatever its code,
     * still reaches super and handleResultIntent afterwards.
     */
    @Override
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ADD_CONTACT:
                    onContactAdded();
                    break;
                case UNSUBSCRIBE_MAIL:
                    refreshContactState();
                    break;
                case SAVE_ATTACHMENT:
                    String path = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
                    attachSaver.dispatchSave(path);
                    break;
                case CONTEXT_MENU: {
                    handleMenuItem(WebViewMenu.getClickedItem(data));
                    break;
                }
                case CANCEL_TRANSACTION: {
                    String attachId = data.getStringExtra("extra_tr_id");
                    readEmailAdHelper.cancelAttach(adapter, attachId);
                    break;
                }
                case CHANGE_CATEGORY_WITH_FILTER:
                    handleCategoryChange(data, true);
                    break;
            }
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            // On cancel the intent may be null, so every extra read here falls back to false when
            // data is absent.
            boolean retry = data != null && data.getBooleanExtra("retry", false);
            switch (requestCode) {
                case ADD_CONTACT:
                    dispatchEvent(new CheckEmailInSystemContactsEvent(this));
                    break;
                case CHANGE_CATEGORY_WITH_FILTER:
                    handleCategoryChange(data, false);
                    break;
                case SAVE_TO_CLOUD:
                case SAVE_ATTACHMENTS_TO_CLOUD:
                    if (retry) {
                        showSaveToCloudRetry();
                    }
                    break;
                case ATTACHMENTS_ACTIVITY:
                    // A cancelled attachments screen can report that the mail was deleted
                    // meanwhile. In that case this screen is left with an error instead of showing
                    // stale content.
                    boolean shouldFinishActivity = data != null && data.getBooleanExtra("mail_deleted", false);
                    if (shouldFinishActivity) {
                        ErrorSnackbarBuilder.from(getContext()).error().message(R.string.unable_to_load_message)
                                .longDuration().show();
                        getActivity().onBackPressed();
                    }
                    break;
                case CONTACT_INFO:
                    rebindHeader();
                    break;
            }
        }
        // Runs after the local handling so the base class sees the result even when a case above
        // consumed it.
        super.handleActivityResult(requestCode, resultCode, data);
        handleResultIntent(data);
    }

    /**
     * A null category means the mail's category is dropped. Otherwise it is changed to the chosen
     * one. createFilter is true only for the RESULT_OK path.
     */
    private void handleCategoryChange(Intent data, boolean createFilter) {
        MailItemTransactionCategory category = (MailItemTransactionCategory) data.getSerializableExtra("transaction_cat");
        if (category == null) {
            CommonDataManager.from(getContext()).dropMailCategory(getHeaderInfo2().getMailMessageId(), createFilter);
        } else {
            CommonDataManager.from(getContext()).changeTransactionCategory(category, getHeaderInfo2().getMailMessageId(), createFilter);
        }
    }

    /**
     * The plural form follows the message's attachment count. The hosting activity shows the
     * snackbar when it can, otherwise a local helper does.
     */
    private void showSaveToCloudRetry() {
        String message = getResources()
                .getQuantityString(R.plurals.save_to_cloud_unable_to_upload, getMailContent().getAttachCount());
        SnackbarMessage snackbarMessage = new SnackbarMessage().setMessage(message)
                .setAction(getString(R.string.retry), stateHolder.getClickListener()).setDuration(1500);

        if (getActivity() instanceof SnackbarListener) {
            ((SnackbarListener) getActivity()).showSnackbar(snackbarMessage);
        } else {
            SnackbarHelper.from(this).show(snackbarMessage);
        }
    }

    /**
     * The footer state is applied only by the active fragment with loaded content. Padding and
     * footer are rebuilt in any case so the container matches the controller.
     */
    private void refreshContactState() {
        if (isActiveFragment() && getMailContent() != null) {
            currentFooterState().apply(getContext(), headerInfo.getFrom(), getMetaContact(), this, footerController);
        }
        footerController.setBottomPadding(getFooterBottomPadding());
        messageContainer.setFooter(footerController.onRefresh());
    }

    /**
     * One card view is created lazily and then rebound on each call, so every caller gets the same
     * instance.
     */
    @Override
    public MailFooterView createCard(MailInfo mailInfo, View.OnClickListener clickListener) {
        if (attachmentsHelper == null) {
            attachmentsHelper = new MailFooterView(getContext());
        }
        attachmentsHelper.bind(mailInfo, clickListener);
        return attachmentsHelper;
    }

    private void requestSmartReply() {
        MailMessageContent content = getMailContent();
        if (content != null && canShowSmartReply()) {
            dispatchEvent(new LoadSmartReplyEvent(this, content.getId()));
        }
    }

    /**
     * Returns false until the activity, letter view and message content all exist. Only then can
     * the promo plate decide whether to show.
     */
    @Override
    public boolean isRefreshing() {
        if (getActivity() == null || letterView == null || messageContent == null) {
            return false;
        }
        return notificationPromoPlate.canBeShown(messageContent.getId(), messageContent.isNewsletter());
    }

    @Override
    public void refresh() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With attachToRoot true, inflate returns the container itself, so the promo view is
        // looked up inside it.
        View promoRoot = inflater.inflate(R.layout.notification_filter_promo, fromAddrBlockContainer, true);
        final View promoView = promoRoot.findViewById(R.id.notification_promo_view);
        promoView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Analytics
            public void onClick(View v) {
                promoView.setVisibility(View.GONE);
                notificationPromoPlate.closePlate();
                // When the fragment is detached, an AnalyticsAware placeholder stands in for the
                // activity. The instanceof check below then skips sending, so no event is ever
                // sent without an activity. The same pattern repeats in the other analytics
                // methods.
                ContextWrapper activity;
                if (isAdded()) {
                    activity = getActivity();
                } else {
                    activity = new AnalyticsAware();
                }
                Map<String, String> map = new LinkedHashMap<>();
                map.put("Action", String.valueOf("close"));
                if (!(activity instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(activity).sendEvent("ContactNotification_Action", map);
                }
            }
        });
        notificationPromoPlate.notifyShow();
        logContactNotificationView();
    }

    @Analytics
    private void logContactNotificationView() {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("place", String.valueOf("mail"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).sendEvent("ContactNotification_View", map);
        }
    }

    @Analytics
    private void logSmartReplyOpened() {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).sendEvent("MessageView_MessageWithSmartReplyOpened_Action", map);
        }
    }

    /**
     * Smart replies need loaded content, the feature enabled for the app, and a message flagged
     * for smart reply.
     */
    private boolean canShowSmartReply() {
        return messageContent != null && dataManager.isFeatureSupported(MailFeature.SMART_REPLY, getAppContext())
                && messageContent.isSmartReply();
    }

    /**
     * The reply view goes into the SMART_REPLY footer section. Padding is reset and the footer is
     * pushed to the container so the new item is laid out.
     */
    @Override
    public void onSmartRepliesLoaded(List<String> replies) {
        View replyView = createSmartReplyView(replies);
        footerController.addItem(replyView, FooterSections.SMART_REPLY);
        footerController.setBottomPadding(getFooterBottomPadding());
        messageContainer.setFooter(footerController.onRefresh());
    }

    private View createSmartReplyView(List<String> replies) {
        // Inflated without a parent; the footer controller attaches it later.
        View smartReplyWrapper = getLayoutInflater(null).inflate(R.layout.smart_reply_view, null);
        SmartReplyView smartReplyView = (SmartReplyView) smartReplyWrapper.findViewById(R.id.smart_reply_recycler_view);
        FlowLayoutManager layoutManager = new FlowLayoutManager();
        layoutManager.setAutoMeasureEnabled(true);
        smartReplyView.setLayoutManager(layoutManager);
        smartReplyView.setAdapter(new SmartReplyAdapter(replies, this));
        int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_horizontal_offset);
        int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_vertical_offset);
        smartReplyView.addItemDecoration(new SpacingItemDecoration(horizontalSpacing, verticalSpacing));
        return smartReplyWrapper;
    }

    /**
     * Opens the compose screen as a reply-all, prefilled with the picked reply text and the
     * current header.
     */
    @Override
    @Analytics
    public void onReplySelected(String smartReplyText) {
        SmartReplyFragmentParams params = createSmartReplyParams(true);
        NewMailParameters newMailParams = new NewMailParameters.Builder()
                .setHeaderInfo(getHeaderInfo2())
                .setText(smartReplyText)
                .build();
        Intent intent = WriteActivity.createIntent(getString(R.string.action_reply));
        intent.putExtra("reply_all", true);
        intent.putExtra("extra_smart_reply_params", (Parcelable) params);
        intent.putExtra("extra_new_mail_params", (Parcelable) newMailParams);
        startActivity(intent);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).sendEvent("MessageView_SmartReplyClicked_Action", map);
        }
    }

    @Override
    public void onUnsubscribe() {
        unsubscribeFromMail();
    }

    @Override
    public void onAddContact() {
        onAddContactClick();
    }

    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }

    public ViewGroup getAttachContainer() {
        return attachContainer;
	}
	
	public void showLawyersText() {
		View lawyersText = bannerContainer.findViewById(R.id.receipt_view_lawyers_text);
		lawyersText.setVisibility(View.VISIBLE);
    }

    public void hideLawyersText() {
        View lawyersText = bannerContainer.findViewById(R.id.receipt_view_lawyers_text);
        lawyersText.setVisibility(View.GONE);
    }

    private void createAdHolder() {
        this.adBannerHolder = new AdBannerHolder(getActivity(), new PublisherAdView(getActivity()));
    }

    private void showBannerContent(BannersContent content) {
        final AdvertisingBanner banner = findDfpBanner(content);
        if (banner != null) {
            dispatchEvent(new LoadAdsParametersEvent(this, banner));
        }
    }

    /**
     * Only banners placed in the MESSAGE location are searched. moveToNext advances each banner's
     * provider cursor, so a found banner is left pointing at its Google DFP provider, which
     * showDfpBanner then reads. Banners scanned without a match end up with their cursor moved
     * past the end.
     */
    private AdvertisingBanner findDfpBanner(BannersContent content) {
        if (content.getLocation() == Advertising.Location.MESSAGE) {
            for (AdvertisingBanner banner : content.getBanners()) {
                while (banner.moveToNext()) {
                    if (banner.getCurrentProvider().getType() == AdsProvider.Type.GOOGLE_DFP) {
                        return banner;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Guarded by hasAdBanner, so the DFP bar is added and its scroll listener registered at most
     * once per fragment.
     */
    private void showDfpBanner(AdvertisingParameters parameters, AdvertisingBanner banner) {
        if (!hasAdBanner()) {
            footerController.addItem(adBannerHolder.getContainer(), FooterSections.DFP_AD_BAR);
            bannersAdapter = banner.getCurrentProvider().getType().getBinderFactory()
                    .createReadEmailBannerBinder(getContext(), banner);
            bannersAdapter.setParameters(parameters);
            bannersAdapter.showOverlay(withHeaderValues(AdsOverlay.OverlayConfig.create(adBannerHolder.getAdView())
                    .setTouchListener(footerController)));
            scrollRegistry.register(ScrollRegistry.Position.ITALIA_AD, new BannerScrollListener(bannersAdapter.getOverlay()));
            footerController.setBottomPadding(getFooterBottomPadding());
        }
    }

    /**
     * Copies every ad header value into the overlay extras. Values come from setAdsHeaderValues.
     */
    private AdsOverlay.OverlayConfig withHeaderValues(@NonNull AdsOverlay.OverlayConfig config) {
        for (Map.Entry<String, List<String>> param : headerValues.entrySet()) {
            config.putExtra(param.getKey(), param.getValue());
        }
        return config;
    }

    private boolean hasAdBanner() {
        return bannersAdapter != null;
    }

    /**
     * Unsubscribe takes priority over adding a contact; with neither available the footer is
     * disabled.
     */
    private MailFooterState currentFooterState() {
        if (canUnsubscribe()) {
            return MailFooterState.UNSUBSCRIBE;
        }
        if (canAddContact()) {
            return MailFooterState.ADD_CONTACT;
        }
        return MailFooterState.DISABLED;
    }

	private boolean isNotAttachedOrNoItem() {
        return !isAdded() || webView == null;
	}

    private boolean isActiveFragment() {
        return getActiveFragment() == this;
    }

    /**
     * Null when detached. Otherwise the host activity must be a MailViewFragmentHost, or the cast
     * fails.
     */
    private MailViewFragment getActiveFragment() {
        return this.isAdded() ? ((MailViewFragmentHost) getActivity()).getMailViewFragment() : null;
	}

    public long getCurrentFolderId() {
        return getHeaderInfo2().getFolderId();
    }

    /**
     * The state is stored before apply runs, so code called from apply sees the new state.
     */
    protected void applyState(State newState) {
        log.d("Apply state " + newState + " this = " + this);
        this.state = newState;
        newState.apply(this);
    }

    private Map<String, String> getMessageIdParams() {
        Map<String, String> map = new HashMap<>();
        map.put("message_id", headerInfo.getMailMessageId());
        return map;
    }

	private void applyPendingState(State pendingState) {
        state.applyPendingState(this, pendingState);
    }

    /**
     * The view event is sent only when the top ad block is visible in the active fragment. The
     * evaluator marks it disabled otherwise.
     */
    @Analytics
    private void showAdsBanner() {
        if (banners != null && hasBanners(banners)) {
            showFirstBanner(banners, new TopAdCallback());
        } else {
            readMsgAdBlock.setVisibility(View.GONE);
        }
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        BannerAnalyticsEvaluator ev = new BannerAnalyticsEvaluator(isHeaderVisible());
        map.put("type", String.valueOf(ev.evaluateBanner("banner")));
        int disabled = ev.isDisabled() ? 1 : 0;
        if (!(activity instanceof AnalyticsAware) && disabled == 0) {
            AnalyticsTracker.from(activity).sendEvent("ads_readmsg_View", map);
        }
    }

    private void showAdsBannerSecondary() {
        if (secondBannersContent != null && hasBanners(secondBannersContent)) {
            showFirstBanner(secondBannersContent, new BottomAdCallback());
        }
    }

    /**
     * Leaves room under the footer for the floating button, its margin on both sides, and the ad
     * padding. For example, 56 + 2 * 16 + 8 = 96 px.
     */
    private int getFooterBottomPadding() {
        return getResources().getDimensionPixelSize(R.dimen.fab_size_normal)
                + getResources().getDimensionPixelSize(R.dimen.reply_menu_margin) * 2
                + getResources().getDimensionPixelSize(R.dimen.ads_in_letter_bottom_padding);
    }

    private void visitReadEmailScreen() {
        dataManager.getAdsManager().visitScreen(AdsManager.Screen.READ_EMAIL);
    }

    private boolean hasBanners(BannersContent bannersContent) {
        return dataManager.getAdsManager().shouldShowAds(AdsManager.Screen.READ_EMAIL, bannersContent);
    }

    /**
     * Only the first banner of the content is loaded; the rest are ignored here.
     */
    private void showFirstBanner(BannersContent bannersContent, ReadEmailAdAdapter.AdListener listener) {
        Iterator<AdvertisingBanner> iterator = bannersContent.getBanners().iterator();
        if (iterator.hasNext()) {
            AdvertisingBanner banner = iterator.next();
            bannerTracker.create(getActivity(), banner, listener, bannersContent.getLocation()).load();
        }
    }

    private void applyAttachMoney(Collection<AttachMoney> attachMoney2) {
        setAttachMoney(attachMoney2);
        updateAttachmentsAdapter();
    }

    private Boolean isHeaderVisible() {
        return isActiveFragment() && readMsgAdBlock.getVisibility() == View.VISIBLE;
    }

    Pair<Boolean, String> getAdsPair() {
        return new Pair<>(mailLoaded, getImagesLoadingPolicy().toString());
    }

    ImageLoaderModeManagerImpl.LoadingPolicyFactory getImagesLoadingPolicy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        return ImageLoaderModeManagerImpl.LoadingPolicyFactory.from(preferences);
    }

    /**
     * Header values are stored before the ads request is dispatched, so withHeaderValues can use
     * them once the banner arrives. Without content, an empty sender address is sent.
     */
    void setAdsHeaderValues(@NonNull Map<String, List<String>> headerValues) {
        this.headerValues = headerValues;
        MailMessageContent content = getMailContent();
        String email = content != null ? content.getFrom() : "";
        dispatchEvent(new LoadGoogleAdsEvent(this, email));
    }

    private boolean isAtLeast(int value, int threshold) {
        return value >= threshold;
    }

    protected int getHeaderLayoutRes() {
        return R.layout.mailview_header_from_to;
    }

    protected int getHiddenBlockLayoutRes() {
        return R.layout.hidden_block_from_to;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    protected int getContainerLayoutRes() {
        return R.layout.mailview_message_container;
    }

    private class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            saveAttachmentsToCloud();
        }
    }

    private static boolean isSpecialType(int type){
        return type == 5 || type == 8;
    }

    /**
     * Wraps the ad view in an inflated container. The container is inflated without a parent, so
     * the ad view's layout params are set explicitly as full width and wrap height.
     */
    private static class AdBannerHolder {

        @NonNull
        private final PublisherAdView adView;

        @NonNull
        private final ViewGroup adContainer;

        AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView) {
            this.adView = adView;
            this.adContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);

            layoutAdView();
        }

        private void layoutAdView() {
            adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            adContainer.addView(adView);
        }

        ViewGroup getContainer() {
            return adContainer;
        }

        PublisherAdView getAdView() {
            return adView;
        }
    }

    /**
     * Releases the banner overlay on every scroll and stays registered, returning LISTENING, for
     * later scrolls.
     */
    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private AdsOverlay.Releasable bannerCallback;

        BannerScrollListener(@NonNull AdsOverlay.Releasable bannerCallback) {
            this.bannerCallback = bannerCallback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int scrollX, int scrollY) {
            bannerCallback.release();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Saves one attachment into the folder picked by the user, using the current message id and
     * account.
     */
    private class SaveAttachCallback implements SaveNameCallback {
        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attach) {
            attachInformation = attach;
        }

        @Override
        public void accept(String folderForSave) {
            dispatchEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountName, folderForSave));
        }
    }

    private interface SaveNameCallback {
        void accept(String folderForSave);
    }

    /**
     * An inactive fragment never blocks hiding. An active one lets the toolbar hide only away from
     * both the top and the bottom of the message.
     */
    private class ToolbarScrollChecker implements ru.pelraro.uikit.toolbar.behavior.ToolbarHideCondition {

        @Override
        public boolean canHide() {
            return !isActiveFragment() || !isAboveToolbar() && !isNearBottom();
        }

        public boolean isAboveToolbar() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }

        public boolean isNearBottom() {
            // For example, with a max scroll of 2000 and a toolbar height of 56, the view counts
            // as near the bottom once scrollY exceeds 1944.
            int distanceToBottom = messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext());
            return distanceToBottom < messageContainer.getScrollContainerY();
        }
    }

    /**
     * Reports the banner's visible rect clamped to the message container height.
     */
    private class BannerRectProvider extends BannerVisibilityTracker {

        BannerRectProvider(Context ctx, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(ctx, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder viewHolder, RectF rect) {
            int messageBottom = messageContainer.getHeight();
            // Top and bottom are clamped into 0..messageBottom. For example, a banner bottom of
            // 1200 with an item height of 100 and a message height of 1000 gives top 1000 and
            // bottom 1000, an empty rect.
            rect.set(
                    bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - viewHolder.itemView.getHeight(), messageBottom)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), messageBottom)));
        }
    }

    /**
     * The label is always "banner". disabled is true when the header is not visible, which
     * suppresses the view event.
     */
    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        BannerAnalyticsEvaluator(Boolean headerVisible) {
            disabled = !headerVisible;
        }

        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public String evaluate(Object value) {
            return evaluateBanner((String) value);
        }

        public String evaluateBanner(String value) {
            return "banner";
        }
    }

	private class PlateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}

	}

    /**
     * Footer sections. BLANK_FRAME draws a divider; all other sections use the default binder.
     */
    enum FooterSections implements BannerBinder.DelegateProvider {
        SMART_REPLY, CARD, DFP_AD_BAR, BOTTOM_AD_BAR,
        BLANK_FRAME(new BannerBinder.FooterDividerBinder());

        @NonNull
        private final BannerBinder mDelegate;

        FooterSections(@NonNull BannerBinder delegate) {
            mDelegate = delegate;
        }

        FooterSections() {
            this(new BannerBinder.DefaultBannerBinder());
        }

        @NonNull
        @Override
        public BannerBinder getDelegate() {
            return mDelegate;
        }
    }
}
