package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsTracker2;
import ru.pelraro.ctrl.dialogs.ContextMenuFragment;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsBannerAdapter;
import ru.pelraro.fragments.adapter.AttachViewHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.mailbox.newmail.BubbleView;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlateController;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewDelegate;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EmptyCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ContactActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.loader.FactoryLoader;
import ru.pelraro.util.loader.LoaderFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.StorageUtils;
import ru.pelraro.view.letterview.LetterView;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener, AttachmentsAdapter.OnAttachClickListener, SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions,
        MailboxBaseFragment.MailboxStateListener, ThreadActionsListener, MailboxView, MailFooterHolder.FooterParent,
        ItemSelectionListener, CommandWithDelegate, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {

    private CheckableImageView checkableImage;
    private LetterView secondLetterView;
    private LetterView letterView;
    private LetterView ccAddrBlock;
    private View ccDivider;
    private View commandsPanel;
    private View bottomPanel;
    private ImageLoaderController imageLoader;
    private CommonDataManager dataManager;
    private MailApplication application;
    private ActionBarHelper actionBarHelper;
    private ActionBarHelper.ScrollChecker scrollChecker;
    private LoaderFactory loaderFactory;
    private MetaContact metaContact;
    private boolean viewCreated;
    private CategoryViewModel categoryViewModel;
    private ReceiptViewDelegate receiptPlate;
    private AbandonedCartPlateController abandonedCartPlate;
    private HeaderInfo headerInfo;
    private MailWebView webView;
    private ProgressDialog dialog;
    @Nullable
    private ru.pelraro.mailbox.content.MailMessageContent messageContent;
    private RecyclerView attachRecycler;
    private AdsBannerAdapter bannersAdapter;
    private String accountEmail;
    private AttachClickHolder attachClickHolder = new AttachClickHolder();
    private AttachInformation selectedAttach = null;
    private State state = State.INITIALIZATION_STARTED;
    private State pendingState = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerTracker bannerTracker = new BannerTracker();
    private boolean contentLoaded = false;

    /**
     * Analytics evaluator that labels every banner link as "banner", whatever the link is.
     * isDisabled() returns the negation of the constructor argument, so passing true yields an
     * evaluator that reports itself enabled.
     */
    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        /**
         * The stored flag is inverted here: new BannerAnalyticsEvaluator(true).isDisabled()
         * returns false.
         */
        BannerAnalyticsEvaluator(Boolean disabled) {
            this.disabled = !disabled;
        }


        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public String evaluate(Object link) {
            // The link must be a String; any other type throws ClassCastException.
            return evaluateBanner((String) link);
        }

        public String evaluateBanner(String link) {
            return "banner";
        }
    }

    /**
     * Event that applies one MarkOperation (read/unread, flag/unflag) to the message through the
     * data manager. It is bound to the fragment through FragmentAccessEvent, so it runs only while
     * the fragment can be accessed.
     */
    public static class MarkMessageEvent extends FragmentAccessEvent<MailboxBaseFragment, DataManager.OnCompleteListener> {
        private static final long serialVersionUID = -4703733704540668149L;
        private final MarkOperation mMarkMethod;
        private final EditorFactory mFactory;

        public MarkMessageEvent(MailboxBaseFragment fragment, MarkOperation markOperation, EditorFactory factory) {
            super(fragment);
            mMarkMethod = markOperation;
            mFactory = factory;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Throws AccessibilityException when no data manager is available; the holder lets the
            // operation be retried once access is restored.
            mFactory.edit(getDataManagerOrThrow()).withCompleteListener(this).withAccessCallBack(holder).mark(mMarkMethod);
        }

        @Override
        @NonNull
        protected DataManager.OnCompleteListener getCallHandler(@NonNull MailboxBaseFragment fragment) {
            // The completion result is ignored; the UI state is changed separately, for example by
            // setCheckedState in markAsRead.
            return new EmptyCompleteListener();
        }

        @Override
        public boolean onCancelled() {
            // Returning false means cancellation is not handled here.
            return false;
        }
    }

    protected View getBottomPanel() {
        return bottomPanel;
    }

    protected LetterView getFirstLetterView() {
        return letterView;
    }

    protected LetterView getSecondLetterView() {
        return secondLetterView;
    }

    protected LetterView getThirdLetterView() {
        return ccAddrBlock;
    }

    protected WebView getContentWebView() {
        return webView;
    }

    protected View getTopPanel() {
        return ccDivider;
    }

    protected View getCommandsPanel() {
        return commandsPanel;
    }

    // Clips the banner's rect to the visible part of the message container.
    private class MailBannerVisibilityTracker extends BannerVisibilityTracker {

        MailBannerVisibilityTracker(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        /**
         * Clips the banner's rect to the visible height of the message container. For example,
         * with a container 1000 px high, a banner container bottom of 1200 and a banner 300 px
         * high, top = min(900, 1000) = 900 and bottom = min(1200, 1000) = 1000, so only the 100 px
         * band counts as visible.
         */
        @Override
        void onBannerVisible(BannersAdapter.BannerHolder banner, RectF rect) {
            int contentHeight = messageContainer.getHeight();

            rect.left = bannerContainer.getLeft();
            rect.right = bannerContainer.getRight();
            // The outer max(0, ...) keeps both edges at or below the container height and never
            // negative, so a banner scrolled above the top collapses to an empty band at 0.
            rect.top = Math.max(0, Math.min(bannerContainer.getBottom() - banner.itemView.getHeight(), contentHeight));
            rect.bottom = Math.max(0, Math.min(bannerContainer.getBottom(), contentHeight));
        }
    }

    /**
     * Releases the ad overlay on every scroll.
     */
    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private AdsBannerAdapter.Releasable bannerCallback;

        BannerScrollListener(@NonNull AdsBannerAdapter.Releasable bannerCallback) {
            this.bannerCallback = bannerCallback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(final MailMessageContainer scrollView,
                                                                int offX, int offY) {
            bannerCallback.release();
            // LISTENING keeps this listener registered, so every later scroll releases again.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Holds the pending save action until a target directory is chosen. Only the most recent
     * target is kept; a later set call replaces an earlier one.
     */
    private class AttachSaveDispatcher {
        private SaveNameCallback target;


        void setBodyImageTarget(String path) {
            target = new BodyImageSaveListener(path);
        }


        void setAttachTarget(AttachInformation attach) {
            target = new SaveAttachCallback(attach);
        }


        void dispatchSave(String directory) {
            // Without a target set beforehand, a chosen directory is silently ignored.
            if (target != null) target.accept(directory);
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {
        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String directory) {
            // Reads messageContent when the save is dispatched, not when the callback is created,
            // so the content must still be loaded at that point.
            submitEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, directory));
        }
    }

    private class AddressLongClickListener implements View.OnLongClickListener {
        private final AddressViewModel address;

        private AddressLongClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Override
        @Analytics
        public boolean onLongClick(View v) {
            // The popup is shown before analytics are recorded; the event fires only while the
            // fragment is attached, because the detached fallback context is an AnalyticsAware and
            // is skipped below.
            showBubblePopup(v, address);
            {
                ContextWrapper context;
                if (isAdded()) {
                    context = getActivity();
                } else {
                    context = new AnalyticsAware();
                }
                Map<String, String> dimensions = new LinkedHashMap<>();
                dimensions.put("Action", String.valueOf("contactLongTap"));
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("Message_Action", dimensions);
                }
            }
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }

    private final class FlagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A click that arrives after the fragment is detached does nothing.
            if (getActivity() != null) {
                toggleFlag();
            }
        }
    }

    /**
     * Opens the gallery with enough information to animate from the tapped thumbnail and to report
     * which attachments the list currently shows.
     */
    private void openAttachGallery(AttachInformation attachInformation, int position) {

        // Partially visible items count here, because the layout manager is asked for the first
        // and last visible positions, not the completely visible ones.
        int firstCompletelyVisiblePosition = ((LinearLayoutManager) attachRecycler.getLayoutManager()).findFirstVisibleItemPosition();
        int lastCompletelyVisiblePosition = ((LinearLayoutManager) attachRecycler.getLayoutManager()).findLastVisibleItemPosition();

        Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
        intent.putExtra("visible_attachments", createAttachHolder(position, attachInformation));
        intent.putExtra("current_visible_attach_position", position);
        intent.putExtra("mail_id", headerInfo.getMailMessageId());
        intent.putExtra("mail_account", headerInfo.getAccountName());
        intent.putExtra("folder_id", headerInfo.getFolderId());
        intent.putExtra("from", accountEmail);
        intent.putExtra("start_position", position);
        intent.putExtra("attachments_count", messageContent.getAttachCount());
        intent.putExtra("first_visible_position", firstCompletelyVisiblePosition);
        intent.putExtra("last_visible_position", lastCompletelyVisiblePosition);
        // CLEAR_TOP together with NO_ANIMATION and the zero transition below lets the gallery draw
        // its own opening animation from the preview info.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startActivityForResult(intent, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private AttachPagerAdapter.AttachHolder createAttachHolder(int position, AttachInformation attachInformation) {
        AttachmentGalleryActivity.PreviewInfo previewInfo = findPreviewInfo(attachInformation, position);
        return new AttachPagerAdapter.AttachHolder(attachInformation, previewInfo, true);
    }

    /**
     * Returns null when the row at this position is not laid out, or when it now shows a different
     * attachment after recycling; the gallery then opens without a preview origin.
     */
    private AttachmentGalleryActivity.PreviewInfo findPreviewInfo(AttachInformation attachInformation, int position) {
        RecyclerView.ViewHolder recyclerVewHolder = attachRecycler.findViewHolderForPosition(position);
        View root = recyclerVewHolder == null ? null : recyclerVewHolder.itemView;
        return root != null && AttachViewHelper.isShowingAttach(root, attachInformation) ? createPreviewInfo(root) : null;

    }

    /**
     * Captures the thumbnail position in window coordinates together with the part of it that is
     * actually on screen, so a partly clipped thumbnail can still be animated from.
     */
    private AttachmentGalleryActivity.PreviewInfo createPreviewInfo(View root) {
        AttachmentGalleryActivity.PreviewInfo previewInfo = new AttachmentGalleryActivity.PreviewInfo();
        ImageView thumbnail = (ImageView) root.findViewById(R.id.attachment_thumbnail);
        int[] location = new int[2];
        thumbnail.getLocationInWindow(location);
        previewInfo.startX = location[0];
        previewInfo.startY = location[1];
        previewInfo.width = thumbnail.getWidth();
        previewInfo.height = thumbnail.getHeight();
        Rect rect = new Rect();
        thumbnail.getLocalVisibleRect(rect);
        previewInfo.left = rect.left;
        previewInfo.top = rect.top;
        previewInfo.right = rect.right;
        previewInfo.bottom = rect.bottom;
        return previewInfo;
    }

    private void showSdCardNotReadyDialog() {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Returns true only when the file size is strictly less than the free space. A null directory,
     * or one that neither exists nor can be created, yields false. For example, 5,000 bytes free
     * and a 5,000-byte file yields false.
     */
    public static boolean hasEnoughSpace(String path, AttachInformation attachInformation, Context context) {
        AttachStorageManager manager = AttachStorageManager.from(context);
        File dir = manager.getDirectory(path);
        if(dir != null)
            if (dir.exists() || dir.mkdirs()) {
            long freeSpace = StorageUtils.getFreeSpace(dir);
                return attachInformation.getFileSizeInBytes() < freeSpace;
            }
        return false;
    }

    /**
     * Does nothing for a message that is already read, so repeated calls submit no extra events.
     */
    public void markAsRead() {
        if (headerInfo.isNew()) {
            // The checkbox is updated right away instead of waiting for the mark event to
            // complete.
            setCheckedState(false);
            submitEvent(new MarkMessageEvent(this,
                    MarkOperation.UNREAD_UNSET, createEditorFactory()));
        }
    }

    private void stopBanners() {
        if (bannersAdapter != null)
            bannersAdapter.getOverlay().release();
    }

    public void toggleFlag() {
        if (headerInfo.isFlagged()) {
            unflag();
        } else {
            flag();
        }
    }

    public void toggleRead() {
        if (headerInfo.isNew()) {
            markRead();
        } else {
            markUnread();
        }
    }

    /**
     * The four mark methods share one pattern: submit the event first, then track it. Tracking
     * happens only when the fragment is attached, because the detached fallback is an
     * AnalyticsAware and is filtered out. The message id and account go only into the detailed
     * attributes, not into the dimensions.
     */
    @Analytics
    private void markUnread() {
        submitEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, createEditorFactory()));
        {
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new AnalyticsAware();
            }
            Map<String, String> dimensions = new LinkedHashMap<>();
            Map<String, String> attributes = new LinkedHashMap<>();
            String action = String.valueOf("MarkUnread");
            attributes.put("Action", action);
            dimensions.put("Action", action);
            String thread = String.valueOf(isThreadEnabled());
            attributes.put("Thread", thread);
            dimensions.put("Thread", thread);
            String attrValue = String.valueOf(getMailMessageId2());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker2 tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.trackDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void markRead() {
        submitEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, createEditorFactory()));
        {
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new AnalyticsAware();
            }
            Map<String, String> dimensions = new LinkedHashMap<>();
            Map<String, String> attributes = new LinkedHashMap<>();
            String action = String.valueOf("MarkRead");
            attributes.put("Action", action);
            dimensions.put("Action", action);
            String thread = String.valueOf(isThreadEnabled());
            attributes.put("Thread", thread);
            dimensions.put("Thread", thread);
            String attrValue = String.valueOf(getMailMessageId2());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker2 tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.trackDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void unflag() {
        submitEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, createEditorFactory()));
        {
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new AnalyticsAware();
            }
            Map<String, String> dimensions = new LinkedHashMap<>();
            Map<String, String> attributes = new LinkedHashMap<>();
            String action = String.valueOf("MarkUnflag");
            attributes.put("Action", action);
            dimensions.put("Action", action);
            String thread = String.valueOf(isThreadEnabled());
            attributes.put("Thread", thread);
            dimensions.put("Thread", thread);
            String attrValue = String.valueOf(getMailMessageId2());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker2 tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.trackDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void flag() {
        submitEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET, createEditorFactory()));
        {
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new AnalyticsAware();
            }
            Map<String, String> dimensions = new LinkedHashMap<>();
            Map<String, String> attributes = new LinkedHashMap<>();
            String action = String.valueOf("MarkFlag");
            attributes.put("Action", action);
            dimensions.put("Action", action);
            String thread = String.valueOf(isThreadEnabled());
            attributes.put("Thread", thread);
            dimensions.put("Thread", thread);
            String attrValue = String.valueOf(getMailMessageId2());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker2 tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.trackDetailedEvent("Message_Action", attributes);
            }
        }
    }

    private View createAddressBubble(AddressViewModel address) {
        BubbleView v = (BubbleView) getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        // Style 0 and a null parent; because of the null parent, layout params from the XML root
        // are not applied.
        v.setBubbleStyle(0);
        v.setOnClickListener(new AddressClickListener(address));
        v.setOnLongClickListener(new AddressLongClickListener(address));

        ((TextView) v.findViewById(R.id.text)).setText(address.getFormattedName());
        v.findViewById(R.id.mute_icon).setVisibility(address.isMuted() ? View.VISIBLE : View.GONE);
        ImageView leftIcon = ((ImageView) v.findViewById(R.id.left_icon));
        ImageLoaderRepository.from(application).getImageRequest(address.getEmail())
                .load(leftIcon, address.getName(), getActivity());

        return v;
    }

    private void openContactInfo(AddressViewModel address) {
        ContactInfoFragment.ContactInfo contactInfo = new ContactInfoFragment.ContactInfo(address.getName(),
                address.getEmail(), address.getRfc822Token(), address.isMuted());
        Intent intent = new Intent(getActivity(), ContactActivity.class);
        intent.putExtra("contactInfo", contactInfo);
        startActivityForResult(intent, RequestCode.CONTACT_INFO);
    }

    private void showBubblePopup(View anchorView, AddressViewModel address) {
        new BubblePopupWindow(getActivity(), address, this).showAsDropDown(anchorView, 0, 0);
    }

    private void setCheckedState(boolean checked) {
        checkableImage.setChecked(checked);
        // The image is always re-enabled, even if it was disabled while an operation was pending.
        checkableImage.setEnabled(true);
    }

    @Override
    public void onActionModeStarted() {
        updateHeaderPadding(true);
    }

    @Override
    public void onActionModeFinished() {
        updateHeaderPadding(false);
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        // getMailContent() is nullable, so the loader must only be created after the content has
        // loaded. An empty or null subject is replaced by the localized placeholder.
        String subject = getMailContent().getSubject();
        if (TextUtils.isEmpty(subject)) subject = getString(R.string.mailbox_mailmessage_empty_subject);
        return new FactoryLoader(getAppContext(), loaderFactory, subject);
    }

    public void showLoadResult(Loader<String> loader, String message) {
        // The loader is destroyed before the result is shown so that it is not delivered again,
        // for example after a configuration change.
        getLoaderManager().destroyLoader(loader.getId());
        ErrorSnackbarBuilder.from(getContext()).error().message(message).build().show();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Ads are resumed before the state is saved.
        bannerTracker.resumeAds();
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttach);
        outState.putBoolean("menu_visibility", isMenuVisible());
        // imageLoader, receiptPlate and abandonedCartPlate must already be created by this point,
        // because their state is written unconditionally.
        outState.putParcelable("extra_image_loader_state", imageLoader.saveState());
        receiptPlate.saveState(outState);
        abandonedCartPlate.saveState(outState);
    }

    public HeaderInfo getHeaderInfo2() {
        return headerInfo;
    }

    @Nullable
    public MailMessageContent getMailContent() {
        return messageContent;
    }

    public boolean hasContent() {
        // Content that was loaded before an initialization error still counts as absent.
        return messageContent != null && state != State.INITIALIZATION_ERROR;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu checks run in priority order: mailto first, then a link anchor, then the image
        // case. A hit that matches none of these shows no menu.
        if (v.getId() == webView.getId()) {
            WebViewMenu.Builder builder = new WebViewMenu.Builder();
            String extra = getHitTestExtra();
            int type = getHitTestType();
            if (hasHitTestExtra(extra, type)) {
                addEmailItems(builder, extra, type);
            } else if (isWebUrl(extra, type)) {
                addLinkItems(builder, extra, type);
            } else if (isWebUrl2(extra, type)) {
                addImageItems(builder, extra, extra, type);
            } else {
                return;
            }
            showContextMenu(builder);
        }
    }

    private static boolean hasHitTestExtra(@Nullable String extra, int type) {
        return extractMailto(extra, type) != null;
    }

    private static boolean isWebUrl(@Nullable String extra, int type) {
        // Only plain anchors whose text fully matches Patterns.WEB_URL qualify; image anchors are
        // handled by the later branch.
        return extra != null && type == WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                Patterns.WEB_URL.matcher(extra).matches();
    }

    @Nullable
    private String getHitTestExtra() {
        WebView.HitTestResult hitResult = webView.getHitTestResult();
        return hitResult != null ? hitResult.getExtra() : null;
    }

    @Nullable
    private int getHitTestType() {
        WebView.HitTestResult hitResult = webView.getHitTestResult();
        // 0 is WebView.HitTestResult.UNKNOWN_TYPE, so when there is no hit result, no typed branch
        // matches.
        return hitResult != null ? hitResult.getType() : 0;
    }

    private void showContextMenu(WebViewMenu.Builder builder) {
        ContextMenuFragment menu = builder.build();
        menu.setResultTarget(this, RequestCode.CONTEXT_MENU);
        final String CONTEXT_MENU_FRAGMENT = "CONTEXT_MENU_FRAGMENT";
        // Allowing state loss lets the menu be shown even after the state has been saved; if the
        // activity is then recreated, the menu is simply dropped.
        getFragmentManager().beginTransaction()
                .add(menu, CONTEXT_MENU_FRAGMENT)
                .commitAllowingStateLoss();
    }

    private void addEmailItems(WebViewMenu.Builder builder, String extra, int type) {
        builder.addItem(R.id.action_email_copy, R.string.action_email_copy, extra, type);
        builder.addItem(R.id.action_email_send, R.string.action_email_send, extra, type);
        builder.addItem(R.id.action_email_find, R.string.action_email_find, extra, type);
    }

    private void addLinkItems(WebViewMenu.Builder builder, String extra, int type) {
        builder.addItem(R.id.action_link_open, R.string.action_link_open, extra, type);
        builder.addItem(R.id.action_link_copy, R.string.action_link_copy, extra, type);
        builder.addItem(R.id.action_link_share, R.string.action_link_share, extra, type);
    }

    /**
     * Image menus include the link actions first, then use the header as their title.
     */
    private void addImageItems(WebViewMenu.Builder builder, String header, String extra, int type) {
        addLinkItems(builder, extra, type);
        builder.setTitle(header);
        builder.addItem(R.id.action_image_save, R.string.action_image_save, extra, type);
        builder.addItem(R.id.action_image_save_as, R.string.action_image_save_as, extra, type);
        builder.addItem(R.id.action_image_share, R.string.action_image_share, extra, type);
        builder.addItem(R.id.action_image_open, R.string.action_image_open, extra, type);
    }
}
