package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.AttachStorageManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MailViewAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.adapter.metathreads.DrawableTintHelper;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryActionEvaluator;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.mailbox.category.CategoryViewModelFactory;
import ru.pelraro.fragments.mailbox.category.SelectCategoryDialog;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlateController;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewDelegate;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.IsMetaThreadsEnabledForCurrentAccountEvaluator;
import ru.pelraro.ui.MailActivityInterface;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements
        LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, MailViewAdapter.Listener,
        SmartReplyAdapter.ReplyClickListener, LoadSmartReplyEvent.SmartReplyCallback,
        MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener, MailboxView, FooterContainer.FooterParent,
        ItemSelectionListener, CommandWithDelegate, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {


    private CommonDataManager dataManager;

    private RelativeLayout fromAddrBlockContainer;
    private View contentView;
    private ViewGroup bannerContainer;
    private boolean isSendable;
    private LinearLayout bannerLayout;
    private MailFooterView attachmentsHelper;
    private CheckableImageView checkableImage;

    private AdsOverlay bannersAdapter;

    private String accountEmail;
    private boolean adsShown = false;
    private MailViewAdapter adapter;

    private HeaderInfo headerInfo;
    private MailApplication application;

    private CategoryViewModel categoryViewModel;

    private ReceiptViewDelegate receiptPlate;
    private AbandonedCartPlateController abandonedCartPlate;

    private Collection<AttachCloudStock> cloudStockAttachments;
    private ContentController contentController = new ContentController();
    private Collection<AttachMoney> moneyAttachments = new ArrayList<>();
    private AttachInformation selectedAttach = null;
    private PendingSave pendingSave = new PendingSave();

    private class ContainerScrollListener implements ScrollRegistry.OnScrollListener {

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
            if (analyticsListener != null) {
                // Adds this scroll step to the container's current vertical offset so the
                // analytics event sees the position after the move; scroll events are only
                // computed when an analytics listener is set.
                int i = messageContainer.getScrollContainerY() + dy;
                int r = container.getMaxScrollContainerY();
                sendScrollEvents(i, r);
            }
            // Returning LISTENING keeps this listener registered for later scroll callbacks.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            if (isVisible) {
                trackOptionsMenuView();
            }
        }

        @Analytics
        private void trackOptionsMenuView() {
            ContextWrapper activity;
            if (MailViewFragment.this.isAdded()) {
                activity = MailViewFragment.this.getActivity();
            } else {
                // When the fragment is not attached there is no activity, so an AnalyticsAware
                // placeholder stands in; the instanceof check below then suppresses the event.
                activity = new AnalyticsAware();
            }
            LinkedHashMap<String, String> targetMap = new LinkedHashMap<>();
            // Events are sent only through a real activity context, never through the
            // AnalyticsAware placeholder.
            if (!(activity instanceof AnalyticsAware)) {
                AnalyticsTracker.from(activity).sendEvent("Message_OptionMenu_View", targetMap);
            }
        }
    }

    private class BannerRectProvider extends BannerVisibilityController {
        BannerRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF outRect) {
            final int rootH = messageContainer.getHeight();
            // Clamps both edges of the banner rect into [0, rootH] of the message container, so a
            // banner scrolled partly out of view reports only its visible band. Example:
            // rootH=800, container bottom=900, item height=200 gives top=min(700,800)=700 and
            // bottom=min(900,800)=800.
            outRect.set(bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), rootH)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), rootH)));
        }
    }

    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private AdsOverlay.Releasable bannerCallback;

        BannerScrollListener(@NonNull AdsOverlay.Releasable bannerCallback) {
            this.bannerCallback = bannerCallback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int scrollX, int scrollY) {
            // Every scroll step is forwarded to the banner callback, whatever the scroll offsets
            // are.
            bannerCallback.notifyScrolled();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Holds the save action to run once the destination is known.
     */
    private class PendingSave {
        private SaveAction action;

        void prepare(String id) {
            action = new SaveByIdAction(id);
        }

        void prepare(AttachInformation information) {
            action = new SaveAttachAction(information);
        }

        /**
         * Does nothing until one of the prepare methods has chosen an action; a later prepare
         * replaces the earlier one.
         */
        void perform(String destination) {
            if (action != null) {
                action.perform(destination);
            }
        }
    }

    private class SaveAttachAction implements SaveAction {
        private final AttachInformation attach;

        SaveAttachAction(AttachInformation attach) {
            this.attach = attach;
        }

        @Override
        public void perform(String destination) {
            MailViewFragment.this.executeEvent(new SaveAttachEvent(MailViewFragment.this, attach,
                    MailViewFragment.this.messageContent.getId(), MailViewFragment.this.accountEmail, destination));
        }
    }

    private interface SaveAction {
        void perform(String destination);
    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        @Override
        public String evaluate(Object source) {
            return evaluateBanner((String) source);
        }

        BannerAnalyticsEvaluator(Boolean adsOn) {
            // The flag stores the inverse of the constructor argument, so passing true for ads
            // gives an evaluator that is not disabled.
            this.disabled = !adsOn;
        }

        public boolean isDisabled() {
            return disabled;
        }

        /**
         * Returns the same label for every source; the argument is ignored.
         */
        public String evaluateBanner(String source) {
            return "banner";
        }

    }

    private class SaveToCloudClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MailViewFragment.this.saveAttachmentsToCloud();
        }
    }

    public static class ActionBarScrollListener implements ScrollRegistry.OnScrollListener {

        private final ActionBarHelper.ScrollEventHandler scrollHandler;

        public ActionBarScrollListener(Context context, ActionBarHelper.ActionBarListener handler) {
            this.scrollHandler = new ActionBarHelper.ScrollEventHandler(context, handler);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int dx, int dy) {
            scrollHandler.handleScroll(dy);
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private final class CloseDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks that arrive after the fragment has detached from its activity are ignored.
            if (MailViewFragment.this.getActivity() != null) {
                MailViewFragment.this.closeHeaderDetails();
            }
        }
    }

    private final class OpenDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks that arrive after the fragment has detached from its activity are ignored.
            if (MailViewFragment.this.getActivity() != null) {
                MailViewFragment.this.openHeaderDetails();
            }
        }
    }

    /**
     * Decides whether the options menu may offer a category change. A message without a category
     * is checked against the assign list, and every other type against the change-existing list;
     * both require DOTS. Returns false whenever the category feature is not supported for this
     * message's folder.
     */
    private boolean isDotsCategoryChangeAllowed() {
        ConfigurationRepository configurationRepository = ConfigurationRepository.from(getAppContext());
        Configuration configuration = configurationRepository.getConfiguration();
        Configuration.CategoryChangeBehavior changeBehavior = configuration.getCategoryChangeBehavior();
        if (isCategoryFeatureSupported()) {
            CategoryViewModel cat = getCategoryViewModel();
            switch (cat.getType()) {
                case NO_CATEGORY:
                    return changeBehavior.getAssignCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.DOTS);
                default:
                    return changeBehavior.getChangeExistingCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.DOTS);
            }
        }
        return false;
    }

    /**
     * Needs headerInfo to be set, since the feature check reads its folder id.
     */
    private boolean isCategoryFeatureSupported() {
        return dataManager.isFeatureSupported(MailFeature.CHANGE_CATEGORY,
                new MailFeature.ChangeCategoryParams(getContext(), getHeaderInfo().getFolderId()));
    }

    @Override
    public boolean isCategoryPlateAllowed() {

        ConfigurationRepository configurationRepository = ConfigurationRepository.from(getAppContext());
        Configuration configuration = configurationRepository.getConfiguration();
        Configuration.CategoryChangeBehavior changeBehavior = configuration.getCategoryChangeBehavior();
        if (isCategoryFeatureSupported()) {
            CategoryViewModel cat = getCategoryViewModel();
            switch (cat.getType()) {
                case NO_CATEGORY:
                    return changeBehavior.getAssignCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE);
                case METATHREAD:
                case TRANSACTION:
                    return changeBehavior.getChangeExistingCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE);
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public boolean hasMore() {
        // hasMore reports receipt availability, and loadMore refreshes that receipt. loadMore
        // assumes hasMore returned true, because it does not check receiptPlate for null.
        return receiptPlate != null && receiptPlate.isReceiptAvailable();
    }

    @Override
    public void loadMore() {
        receiptPlate.refreshReceipt();
    }

    @Override
    public boolean isLoading() {
        // isLoading reports cart availability, and reset refreshes the cart. reset assumes the
        // cart plate exists.
        return abandonedCartPlate != null && abandonedCartPlate.isCartAvailable();
    }

    @Override
    public void reset() {
        abandonedCartPlate.refreshCart();
    }

    @NonNull
    public String getMailMessageId() {
        // Returns an empty string, never null, when header info has not loaded yet, which keeps
        // the NonNull contract.
        return headerInfo == null ? "" : headerInfo.getMailMessageId();
    }

    public String getThreadId() {
        return headerInfo == null ? "" : headerInfo.getThreadId();
    }

    public boolean isNewsletter() {
        return headerInfo != null && headerInfo.isNewsletter();
    }

    public long[] getFolderIds() {
        // Returns an empty array, not null, when there is no header; otherwise the array holds the
        // message's single folder.
        return headerInfo == null ? new long[0] : new long[]{headerInfo.getFolderId()};
    }

    @Keep
    @NonNull
    public String getAccount() {
        return headerInfo == null ? "" : headerInfo.getAccountName();
    }

    private ActionBarHelper.ActionBarListener getActionBarListener(Activity activity) {
        MailActivityInterface activityInterface = ActivityLocator.find(activity, MailActivityInterface.class);
        return activityInterface.getActionBarListener();
    }

    private void configureMenu(Menu menu) {

        // Message actions stay disabled until the mail content has loaded. Items missing from the
        // current menu are skipped by setMenuItemEnabled.
        boolean enabled = getMailContent() != null;
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_change_cat, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_to_cloud, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_as_pdf, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unsubscribe, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_all_attachments, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_share_all_attachments, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_mute, enabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unmute, enabled);
    }

    private void setMenuItemEnabled(Menu menu, int id, boolean enabled) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    private boolean hasFewAttachments() {
        // A missing message counts as having few attachments, so callers treat it like a message
        // with fewer than two.
        return messageContent == null || messageContent.getAttachCount() < 2;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        switch (i) {
            case android.R.id.home:
                // Returning via home marks the result as cancelled before navigating back.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().onBackPressed();
                return true;
            case R.id.toolbar_mailview_action_share_all_attachments: {
                shareAllAttachments();
                return true;
            }
            case R.id.toolbar_mailview_action_save_all_attachments: {
                saveAllAttachments();
                return true;
            }
            case R.id.toolbar_mailview_action_unsubscribe: {
                unsubscribeFromMail();
                return true;
            }
            case R.id.toolbar_mailview_action_spam: {
                markAsSpam();
                return true;
            }
            case R.id.toolbar_mailview_action_unspam: {
                markAsNotSpam();
                return true;
            }
            case R.id.toolbar_mailview_action_move: {
                showMoveToFolderDialog();
                return true;
            }
            case R.id.toolbar_mailview_action_archive: {
                archiveMail();
                return true;
            }
            case R.id.toolbar_mailview_action_delete: {
                // Assumes header info is loaded; the delete item is only enabled once mail content
                // exists.
                log.d("mMailHeader.getMailMessageId() " + headerInfo.getMailMessageId());
                deleteOrMoveToTrash();
                return true;
            }
            case R.id.toolbar_mailview_action_print: {
                printMail();
                return true;
            }
            case R.id.toolbar_mailview_action_change_cat: {
                showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.DOTS);
                return true;
            }
            case R.id.toolbar_mailview_action_redirect: {
                redirect();
                return true;
            }
            case R.id.toolbar_mailview_action_save_to_cloud: {
                saveAttachmentsToCloud();
                return true;
            }
            case R.id.toolbar_mailview_action_save_as_pdf:
                // On Android P and later, saving as PDF goes through the print flow; older
                // versions use a dedicated event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    printMail();

                } else {
                    executeEvent(new SaveAsPdfEvent(this));
                }
                return true;
            case R.id.toolbar_mailview_action_mute: {
                trackMuteFromDots(accountEmail, true);
                return true;
            }
            case R.id.toolbar_mailview_action_unmute: {
                trackMuteFromDots(accountEmail, false);
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Analytics
    private void showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType type) {
        SelectCategoryDialog changeCatDialog = SelectCategoryDialog.newInstance(getHeaderInfo(), getAppContext(), type);
        changeCatDialog.setTargetWithRequestCode(this, RequestCode.CHANGE_CATEGORY);
        changeCatDialog
                .show(getFragmentManager(), "CHANGE_CATEGORY_DLG");

        // Analytics needs a real activity; the placeholder context makes the event a no-op when
        // the fragment is detached.
        ContextWrapper ctx = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> targetMap = new LinkedHashMap<>();
        targetMap.put("action", String.valueOf("click"));
        boolean bl1 = false;
        boolean bl2 = false;
        IsMetaThreadsEnabledForCurrentAccountEvaluator metaThreadsEvaluator = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
        targetMap.put("metathreads", String.valueOf(metaThreadsEvaluator.evaluate("")));
        boolean evaluateBool1 = metaThreadsEvaluator.abort();
        CategoryActionEvaluator categoryActionEvaluator = new CategoryActionEvaluator(
                getCategoryViewModel());
        targetMap.put("type", String.valueOf(categoryActionEvaluator.evaluateType("")));
        // The event is dropped if either evaluator asks to abort; bl2 simply mirrors bl1.
        if (evaluateBool1 || categoryActionEvaluator.shouldAbort()) {
            bl1 = true;
        }
        targetMap.put("view_type", String.valueOf(type));
        if (bl1) {
            bl2 = true;
        }
        if (!(ctx instanceof AnalyticsAware)) {
            if (bl2 == false) {
                AnalyticsTracker.from(ctx).sendEvent("AddCategoryAlert_Action", targetMap);
            }
        }
    }


    private boolean isChangeCategoryDialogVisible() {
        // The tag is shared with the view created in getOrCreateCategoryView, so this looks up
        // that inline plate, not the dialog fragment of the same name.
        View titleView = attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG");
        return (titleView != null && titleView.getVisibility() == View.VISIBLE);
    }

    /**
     * Rebuilds or removes the category plate for the current header. It throws
     * IllegalArgumentException for category types other than NO_CATEGORY, METATHREAD and
     * TRANSACTION when the feature is supported.
     */
    @Override
    public void notifyChanged() {
        ConfigurationRepository configurationRepository = ConfigurationRepository.from(getAppContext());
        Configuration configuration = configurationRepository.getConfiguration();
        Configuration.CategoryChangeBehavior changeBehavior = configuration.getCategoryChangeBehavior();
        if (isCategoryFeatureSupported()) {
            CategoryViewModel cat = getCategoryViewModel();
            boolean isViewChanged = true;
            switch (cat.getType()) {
                case NO_CATEGORY:
                    if (changeBehavior.getAssignCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE)) {
                        bindCategoryView(getOrCreateCategoryView(), R.drawable.ic_all_apps,
                                getResources().getColor(R.color.select_category_plate_icon),
                                R.string.add_mail_category, true, true, getResources().getColor(R.color.contrast_primary),
                                -1, -1);
                    } else {
                        // The plate is not allowed for this case, so everything in attachContainer
                        // is cleared, not only the plate.
                        attachContainer.removeAllViews();
                        isViewChanged = false;
                    }
                    break;
                case METATHREAD:
                case TRANSACTION:
                    if (changeBehavior.getChangeExistingCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE)) {
                        bindCategoryView(getOrCreateCategoryView(), cat.getIcon(), cat.getIconTintColor(), cat.getName(),
                                false,
                                false, Color.BLACK,
                                R.drawable.ic_arrow_down, getResources().getColor(R.color.select_category_plate_icon));
                    } else {
                        attachContainer.removeAllViews();
                        isViewChanged = false;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("wrong cat");
            }
            // The view event is logged only when a plate is shown and the category differs from
            // the last one stored, so repeated refreshes with the same category do not log it
            // again.
            if (isViewChanged && !cat.equals(categoryViewModel)) {
                logCategoryAlertView();
            }
            // Stored even when the plate was removed, so the next comparison uses the latest
            // category.
            categoryViewModel = cat;
        }
    }

    public CategoryViewModel getCategoryViewModel() {
        // Builds a new model from the header on each call rather than caching one, so it always
        // reflects the current header.
        return CategoryViewModelFactory.create(getHeaderInfo(), getAppContext());
    }

    @Analytics
    private void logCategoryAlertView() {
        ContextWrapper ctx = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> targetMap = new LinkedHashMap<>();
        boolean bl = false;
        boolean bl2 = false;
        IsMetaThreadsEnabledForCurrentAccountEvaluator metaThreadsEvaluator = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
        targetMap.put("metathreads", String.valueOf(metaThreadsEvaluator.evaluate("")));
        boolean evaluatedabort = metaThreadsEvaluator.abort();
        CategoryActionEvaluator categoryActionEvaluator = new CategoryActionEvaluator(
                getCategoryViewModel());
        targetMap.put("type", String.valueOf(categoryActionEvaluator.evaluateType("")));
        // The view event is suppressed if either evaluator asks to abort.
        if (evaluatedabort || categoryActionEvaluator.shouldAbort()) {
            bl = true;
        }
        if (bl) {
            bl2 = true;
        }
        if (!(ctx instanceof AnalyticsAware)) {
            if (bl2 == false) {
                AnalyticsTracker.from(ctx).sendEvent("AddCategoryAlert_View", targetMap);
            }
        }
    }

    private View getOrCreateCategoryView() {
        // Reuses the tagged plate if it exists, so repeated binds never add duplicates. A new
        // plate is inserted at index 0 so it sits above the other children.
        View titleView = attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG");
        if (titleView == null) {
            titleView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.change_category_notice, attachContainer, false);
            titleView.setTag("CHANGE_CATEGORY_DLG");
            attachContainer.addView(titleView, 0);
        }
        return titleView;
    }

    private void bindCategoryView(@NonNull View view, @DrawableRes int icon, @ColorInt int iconTint,
                                  @StringRes int name, boolean isBold, boolean isAllCaps, @ColorInt int nameTint,
                                  @DrawableRes int button, @ColorInt int buttonTint) {
        ImageView iconView = (ImageView) view.findViewById(R.id.category_icon);
        // mutate() gives this view its own drawable state, so tinting does not change other users
        // of the same resource.
        Drawable drawable = VectorDrawableCompat.create(getResources(), icon, null).mutate();
        DrawableTintHelper.tint(drawable, iconTint);
        iconView.setImageDrawable(drawable);

        FontTextView nameView = (FontTextView) view.findViewById(R.id.category_name);
        nameView.setText(name);
        if (isBold) {
            nameView.applyFont(FontTextView.obtainFont(Fonts.FONT_ROBOTO_MEDIUM));
        } else {
            nameView.applyFont(FontTextView.obtainFont(Fonts.ROBOTO_REGULAR_TTF));
        }
        nameView.setAllCaps(isAllCaps);
        nameView.setTextColor(nameTint);
        ImageView switchView = (ImageView) view.findViewById(R.id.category_switch);
        // A value of -1 means no switch button: the button is hidden and its tint is ignored.
        if (button != -1) {
            switchView.setVisibility(View.VISIBLE);
            drawable = VectorDrawableCompat.create(getResources(), button, null).mutate();
            DrawableTintHelper.tint(drawable, buttonTint);
            switchView.setImageDrawable(drawable);
            switchView.setClickable(true);
            switchView.setOnClickListener(new PlateClickListener());
        } else {
            switchView.setVisibility(View.GONE);
        }
        // The whole plate is clickable as well as the switch, so either tap triggers the same
        // handler.
        view.setOnClickListener(new PlateClickListener());
    }

    private void shareAllAttachments() {
        if (messageContent != null) {
            // Only runs when message content is loaded; it still reads header info for the message
            // id.
            executeEvent(new ShareAllAttachesEvent(this, collectAllAttachments(),
                    getHeaderInfo().getMailMessageId(), accountEmail));
        }
    }

    private void saveAllAttachments() {
        if (messageContent != null) {
            // Saves into the shared attachments directory that AttachStorageManager resolves.
            String folder = AttachStorageManager.from(getContext()).getAttachmentsDirectory().getAbsolutePath();
            executeEvent(new SaveAllAttachesEvent(this, collectAllAttachments(),
                    getHeaderInfo().getMailMessageId(), accountEmail, folder));
        }
    }

    private Collection<AttachInformation> collectAllAttachments() {
        // Gathers regular attachments, links, cloud attachments and cloud-stock attachments into
        // one new list, in that order. Duplicates are not removed. Every source collection must be
        // non-null, because addAll on null throws.
        Collection<AttachInformation> attaches = new ArrayList<>();
        attaches.addAll(attachments);
        attaches.addAll(attachLinks);
        attaches.addAll(cloudAttachments);
        attaches.addAll(cloudStockAttachments);
        return attaches;
    }

}
