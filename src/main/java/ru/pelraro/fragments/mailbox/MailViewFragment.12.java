package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.ConfigurationProvider;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EmptyCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Email viewer screen.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements
        LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AttachmentsAdapter.Listener, SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions,
        MailboxStateListener, ThreadActionsListener, MailboxView,
        FooterContainer.FooterParent, ItemSelectionListener,
        CommandWithDelegate, BubblePopupWindow.PopupCallback, LoadHeaderInfoEvent.Receiver {

    private static final Log log = Log.getLog(MailViewFragment.class);

    private CheckableImageView checkableImage;
    private ToggleButton toggleButton;

    private CommonDataManager dataManager;
    private MailApplication application;
    private CategoryViewModel categoryViewModel;

    @Nullable
    private AnalyticsEventListener analyticsListener;

    private MailMessageContainer messageContainer;

    private MailWebView webView;

    private ProgressDialog dialog;
    private View contentView;

    private MailFooterView attachmentsHelper;

    private AdsOverlay bannersAdapter;

    private AttachClickHolder stateHolder = new AttachClickHolder();
    private Collection<AttachMoney> attachMoney = new ArrayList<>();
    private AttachInformation selectedAttach = null;
    private boolean adsShown = false;
    private FooterContainer<FooterSections> footerController;
    private ViewGroup bannerContainer;

    private final class ContentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks that arrive after the fragment has been detached from its activity are
            // ignored.
            if(getActivity() != null) {
                toggleRead();
            }
        }
    }

    private final class FlagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same guard as the read toggle: no action without an activity.
            if(getActivity() != null) {
                toggleFlag();
            }
        }
    }

    private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, DataManager.RefreshAttachLinksListener> {

        protected LoadAttachLinksEvent(MailViewFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            getDataManagerOrThrow().refreshAttachLinks(callBack, getOwnerOrThrow().getMailContent(), this);
        }

        @NonNull
        @Override
        protected DataManager.RefreshAttachLinksListener getCallHandler(@NonNull MailViewFragment owner) {
            return new DataManager.RefreshAttachLinksListener() {
                @Override
                public void onSuccess(List<AttachLink> attachLinks) {
                    // The links are passed on as a raw collection, and the attachments adapter is
                    // then refreshed to show them.
                    owner.setAttachLinks((Collection) attachLinks);
                    owner.updateAttachmentsAdapter();
                }

                // Errors are ignored, so the current links stay in place.
                @Override
                public void onError() {
                }
            };
        }
    }

    private static class EmptyMailViewListener implements MailboxView {

        @Override
        public void showMailContent(MailMessageContent mailMessageContent, @Nullable BannersContent top, @Nullable BannersContent bottom) {

        }

        @Override
        public void setLoading(boolean isRetryPossible) {

        }

        @Override
        public void onFolderAccessDenied() {

        }

        @Override
        public void onRefresh2() {

        }
    }

    @LogConfig(logLevel = Level.D,logTag = "GetMessageEvent")
    public static class GetMessageEvent extends TransitionAccessEvent<MailboxBaseFragment, MailboxView, DataManager.OnGetMessageCompleteListener> {
        private static final long serialVersionUID = 9074578488588399815L;
        private static final Log log = Log.getLog(GetMessageEvent.class);

        private class OnGetMessageStartedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2237817037150862987L;

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).onRefresh2();
            }
        }

        private class OnGetMessageSuccessPending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;
            @Nullable
            private final BannersContent mTopBannersContent;
            @Nullable
            private final BannersContent mBottomBannersContent;
            private final MailMessageContent mMailMessageContent;
            /**
             * Not serialized, so it is absent after the pending action is restored.
             */
            private transient Command<?, ?> cmd;

            OnGetMessageSuccessPending(@Nullable BannersContent topBannersContent,@Nullable BannersContent bottomBannersContent, MailMessageContent mailMessageContent) {
                mMailMessageContent = mailMessageContent;
                mTopBannersContent = topBannersContent;
                mBottomBannersContent = bottomBannersContent;
            }


            @Override
            public void run() {
                MailboxView mbxview = getFragmentAsInterface(getOwner());
                CommonDataManager cmn = getDataManager();
                ConfigurationProvider locator = Locator.from(getAppContext()).locate(
                        ConfigurationProvider.class);
                // The top banners need three things: a data manager, the body ad-block flag in the
                // configuration, and the banners setting. The bottom banners need only the banners
                // setting. Otherwise null is passed, and the view shows the mail without that
                // banner block.
                mbxview.showMailContent(mMailMessageContent,
                        cmn != null && locator.getConfiguration().isMsgBodyAdBlockEnabled() && BaseSettingsActivity.isBannersEnabled(getAppContext()) ? mTopBannersContent : null,
                        BaseSettingsActivity.isBannersEnabled(getAppContext()) ? mBottomBannersContent : null);
                onEventComplete();
            }

        }

        private class OnGetMessageErrorPending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;
            private boolean mIsRetryPossible;

            OnGetMessageErrorPending(boolean isRetryPossible) {
                mIsRetryPossible = isRetryPossible;
            }

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).setLoading(mIsRetryPossible);
                onEventComplete();
            }

        }

        private class OnFolderAccessDeniedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2828645178678382091L;

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).onFolderAccessDenied();
            }

        }

        private final HeaderInfo mHeaderInfo;
        private final boolean mShowPasswordDialog;

        public GetMessageEvent(MailboxBaseFragment owner, HeaderInfo headerInfo, boolean showPasswordDialog) {
            super(owner);
            mHeaderInfo = headerInfo;
            mShowPasswordDialog = showPasswordDialog;
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(callBack, mHeaderInfo, RequestInitiator.MANUAL, this, SelectMailContent.ContentType.FORMATTED_HTML);
            // The started notification is queued after the load request has been issued.
            handleAction(new OnGetMessageStartedPending());
        }

        @Override
        public MailboxView getFragmentAsInterface(Fragment fragment) {
            // A no-op view stands in when the owner is not a MailboxView, so pending actions can
            // run without a cast failure.
            return fragment instanceof MailboxView ? (MailboxView) fragment : new EmptyMailViewListener();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            // With the password dialog requested, the base class handles the denial. Without it,
            // the view is told directly and the event is marked complete, so no dialog is shown.
            if (mShowPasswordDialog) {
                super.onFolderAccessDenied(accessCallBack, folder);
            } else {
                handleAction(new OnFolderAccessDeniedPending());
                setLogicallyComplete(true);
            }
        }

        @Override
        public void handle(DataManager.Call<DataManager.OnGetMessageCompleteListener> call) {
            call.call(createCompleteListener());
        }

        @NonNull
        @Override
        protected DataManager.OnGetMessageCompleteListener getCallHandler(@NonNull MailboxBaseFragment owner) {
            return createCompleteListener();
        }

        private DataManager.OnGetMessageCompleteListener createCompleteListener() {
            return new DataManager.OnGetMessageCompleteListener() {
                @Override
                public void onSuccess(MailMessageContent mailMessageContent, @Nullable BannersContent topBannersContent, @Nullable BannersContent bottomBannersContent) {
                    // Results are forwarded only after the event has been marked logically
                    // complete; otherwise the callback does nothing.
                    if (isLogicallyComplete()) {
                        handleAction(new OnGetMessageSuccessPending(topBannersContent, bottomBannersContent, mailMessageContent));
                    }
                }

                @Override
                public void onError(boolean isRetryPossible) {
                    if (isLogicallyComplete()) {
                        handleAction(new OnGetMessageErrorPending(isRetryPossible));
                    }
                }
            };
        }

        public HeaderInfo getHeaderInfo() {
            return mHeaderInfo;
        }

        @Override
        public boolean onCancelled() {
            return true;
        }
    }

    public static class MarkMessageEvent extends FragmentAccessEvent<MailboxBaseFragment, DataManager.OnCompleteListener> {

        private static final long serialVersionUID = -4703733704540668149L;
        private final MarkOperation mMarkMethod;
        private final EditorFactory mFactory;

        public MarkMessageEvent(MailboxBaseFragment owner, MarkOperation markMethod, EditorFactory factory) {
            super(owner);
            mMarkMethod = markMethod;
            mFactory = factory;
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            // The mark goes through the editor with this event as its completion listener, so the
            // result comes back through the event.
            mFactory.edit(getDataManagerOrThrow()).withCompleteListener(this).withAccessCallBack(callBack).mark(mMarkMethod);
        }

        @NonNull
        @Override
        protected DataManager.OnCompleteListener getCallHandler(@NonNull MailboxBaseFragment owner) {
            // The owner needs no result, so completion is handled by a no-op listener.
            return new EmptyCompleteListener();
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

    }

    /* Internal classes */

    private static final class FragmentFactory {

        /**
         * Instances made here are never marked primary.
         */
        private static MailViewFragment newInstance(HeaderInfo headerInfo) {
            return newPrimaryInstance(headerInfo, false);
        }

        /**
         * The header and the primary flag travel in the arguments bundle, so they survive the
         * fragment being recreated.
         */
        private static MailViewFragment newPrimaryInstance(HeaderInfo headerInfo, boolean isPrimary) {
            Bundle args = new Bundle();
            args.putParcelable("extra_mail_header_info", headerInfo);
            args.putBoolean("extra_is_primary_fragment", isPrimary);
            MailViewFragment fragment = createFragment(headerInfo);
            fragment.setArguments(args);
            return fragment;
        }

        private static MailViewFragment createFragment(HeaderInfo headerInfo) {
            // Headers with this folder id get the MailViewFromToFragment subclass; all others,
            // including a null header, get the plain fragment.
            return headerInfo != null && headerInfo.getFolderId() == 500000L ? new MailViewFromToFragment() : new MailViewFragment();
        }

    }

    public static class AnalyticsScrollListener implements ScrollRegistry.OnScrollListener {
        private final ActionBarHelper.ScrollEventHandler scrollHandler;

        public AnalyticsScrollListener(Context context, ActionBarHelper.ActionBarListener listener) {
            this.scrollHandler = new ActionBarHelper.ScrollEventHandler(context, listener);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int x, int y) {
            scrollHandler.onScroll(y);
            // Stays registered for every scroll.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private static class AdsScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private AdsOverlay.ScrollCallback callback;

        AdsScrollListener(@NonNull AdsOverlay.ScrollCallback callback) {
            this.callback = callback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int x, int y) {
            // Forwards every scroll, regardless of position.
            callback.onScroll();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class BannerRectProvider extends BannerScrollListener {
        BannerRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder viewHolder, RectF bannerArea) {
            int contentHeight = messageContainer.getHeight();
            // Both edges are clamped to the range 0 to the container height, so the reported area
            // never leaves the visible content. For example, a banner container bottom of 900, an
            // item height of 200 and a content height of 800 give a top of 700 and a bottom of
            // 800.
            bannerArea.set(bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - viewHolder.itemView.getHeight(), contentHeight)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), contentHeight)));
        }
    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        @Override
        public String evaluate(Object value) {
            return evaluateBanner((String) value);
        }

        BannerAnalyticsEvaluator(Boolean available) {
            // Stores the inverse of the given availability flag.
            disabled = !available;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String evaluateBanner(String ref) {
            // Every banner reference evaluates to the same label.
            return "banner";
        }
    }

    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveAttachmentsToCloud();
        }
    }

    private class AttachClickListener implements View.OnClickListener {
        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // A listener built with a null attach does nothing on click.
            if(attach != null) {
                saveAttachToCloud(attach);
            }
        }
    }

    private class BodyImageSaveListener implements SaveNameCallback {
        private final String attachPath;

        public BodyImageSaveListener(String attachPath) {
            this.attachPath = attachPath;
        }

        @Override
        public void accept(String dstPath) {
            // The image is always written as attach.png inside the chosen directory.
            runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, dstPath + "/attach.png"));
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {
        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String dstPath) {
            // Uses the id of the message currently shown and the current account email at the
            // moment the path is chosen.
            runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, dstPath));
        }
    }

    private class AnalyticsScrollChecker implements ActionBarHelper.HideCondition {

        @Override
        public boolean canHide() {
            // Hiding is always allowed when this fragment is not the active one. Otherwise it is
            // allowed only in the middle band, at least one toolbar height from both the top and
            // the bottom. With a 56px toolbar and a maximum scroll of 1000, that band is y from 56
            // to 944.
            return !isActiveFragment() || !isAboveToolbar() && !isNearBottom();
        }

        public boolean isAboveToolbar() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(com.my.mail.R.dimen.toolbar_min_height);
        }

        public boolean isNearBottom() {
            // True once the scroll position is within one toolbar height of the maximum scroll.
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }
    }

    private class AddressLongClickListener implements View.OnLongClickListener {

        private final AddressViewModel address;

        private AddressLongClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Analytics
        @Override
        public boolean onLongClick(View v) {
            showBubblePopup(v, address);
            // When the fragment is not added, a bare AnalyticsAware stands in for the activity, so
            // the check below skips tracking.
            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("Message_Action", new LinkedHashMap<String, String>() {{
                    put("Action", String.valueOf("contactLongTap"));
                }});
            }
            return true;
        }
    }

    private class AddressClickListener implements View.OnClickListener {

        private final AddressViewModel address;

        private AddressClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Analytics
        @Override
        public void onClick(View v) {
            openContactInfo(address);
            // Same rule as the long-click listener: the tap is tracked only while the fragment is
            // added.
            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("Message_Action", new LinkedHashMap<String, String>() {{
                    put("Action", String.valueOf("contactTap"));
                }});
            }
        }
    }

    @TargetApi(19)
    private static class PrintWebViewClient extends WebViewClient {

        /**
         * A weak reference, so the WebView client does not keep the fragment alive.
         */
        private final WeakReference<MailViewFragment> fragmentRef;

        private PrintWebViewClient(MailViewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.d("PdfPrintWebViewClient onPageFinished");
            MailViewFragment viewFragment = fragmentRef.get();
            // The fragment may already be gone by the time the page finishes; in that case no
            // print adapter is set.
            if (viewFragment == null) {
                return;
            }
            // The print adapter is created only after the page has finished loading.
            viewFragment.setPrintAdapter(view.createPrintDocumentAdapter());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests for the print logo are served from the app assets. If the asset cannot be
            // opened, null is returned and the WebView loads the URL itself.
            if (url.endsWith("print_logo.png")) {
                WebResourceResponse webResourceResponse = null;
                try {
                    InputStream open = getFragmentContext().getAssets().open("print_logo.png");
                    webResourceResponse = new WebResourceResponse("image/*", "UTF-8", open);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return webResourceResponse;
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns null once the fragment has been collected.
         */
        private Context getFragmentContext() {
            MailViewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            return fragment.getAppContext();
        }

        /**
         * Drops the fragment reference; later callbacks then see null and stop early.
         */
        public void clearFragment() {
            fragmentRef.clear();
        }
    }
}
