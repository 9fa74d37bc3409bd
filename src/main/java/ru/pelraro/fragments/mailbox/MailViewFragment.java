/*
 * Shows one mail message: a header (subject, date, address bubbles, read and flag toggles,
 * plates), an attachments strip, the HTML body in a MailWebView, and a footer of smart replies,
 * ads and an unsubscribe or add-contact card, plus the toolbar actions. The State enum drives it:
 * view creation requests the message through GetMessageEvent, whose results return as MailboxView
 * calls that each apply a State. LOADED_CONTENT_OK binds header and attachments and starts
 * AppendScriptToMessageEvent, whose callback loads the HTML and shows ads and footer. Data-manager
 * work runs through FragmentAccessEvent classes that call back into the fragment. A state arriving
 * while not resumed waits in pendingState until onResume.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachAdapter;
import ru.pelraro.fragments.adapter.AttachCancelHelper;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.mailbox.newmail.FromEmailsListener;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlateController;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewDelegate;
import ru.pelraro.fragments.utils.ExpandCollapseAnimator;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.NotificationPromoPlate;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.MailViewActionsListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import android.app.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.utils.Locator;
import ru.pelraro.view.letterview.LetterView;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.StringRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.ImageView;
import ru.pelraro.AttachStorageManager;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.metathreads.DrawableTintHelper;
import ru.pelraro.fragments.mailbox.category.CategoryActionEvaluator;
import ru.pelraro.fragments.mailbox.category.CategoryViewModelFactory;
import ru.pelraro.fragments.mailbox.category.SelectCategoryDialog;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.impl.IsMetaThreadsEnabledForCurrentAccountEvaluator;
import ru.pelraro.ui.MailActivityInterface;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.StateSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import ru.pelraro.ctrl.dialogs.SaveMultipleToCloudProgress;
import ru.pelraro.ctrl.dialogs.SaveToCloudBaseProgress;
import ru.pelraro.mailbox.content.impl.MessageReadDurationEvaluator;
import ru.pelraro.ui.MailViewHost;
import ru.pelraro.ui.ActionBarProvider;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.CompoundButton;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.util.TimeFormatter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import java.util.Iterator;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.AttachItem;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.utils.safeutils.ActivityResolver;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.Patterns;
import android.view.ContextMenu;
import java.io.File;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.AttachViewHelper;
import ru.pelraro.fragments.mailbox.newmail.BubbleView;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EmptyCompleteListener;
import ru.pelraro.ui.ContactActivity;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.util.loader.FactoryLoader;
import ru.pelraro.util.loader.LoaderFactory;
import ru.pelraro.utils.StorageUtils;
import android.content.ActivityNotFoundException;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import ru.pelraro.ctrl.dialogs.AbstractListDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.mailbox.BannerBinder;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import android.print.PrintDocumentAdapter;
import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialog;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerMailViewFabric;
import ru.pelraro.ctrl.dialogs.UnsubscribeCompleteDialog;
import ru.pelraro.fragments.DeleteAllConfirmDialog;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.impl.EditOperationFactory;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.print.MailPrintRenderer;
import ru.pelraro.util.print.MailPrinter;
import ru.pelraro.util.print.PrintDocumentLoader;
import android.content.SharedPreferences;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;
import java.util.HashMap;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.SpacingItemDecoration;
import ru.pelraro.fragments.view.SmartReplyView;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.ui.MailViewFragmentHost;
import ru.pelraro.fragments.adapter.PairCallback;
import ru.pelraro.fragments.view.AbstractMailsItemView;
import ru.pelraro.fragments.view.MailsBannerView;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.TrackAction;
import java.util.Arrays;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.mailbox.actions.ActionDispatcher;
import ru.pelraro.fragments.mailbox.actions.CartAction;
import ru.pelraro.fragments.mailbox.actions.NotifyAction;
import ru.pelraro.fragments.mailbox.actions.PromoAction;
import ru.pelraro.fragments.mailbox.actions.ReceiptAction;
import ru.pelraro.fragments.mailbox.actions.SelectionState;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.util.FeatureToggles;
import android.annotation.TargetApi;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.TransitionAccessEvent;

/**
 * One instance shows the message named by the HeaderInfo in its arguments; FragmentFactory builds
 * a MailViewFromToFragment instead for folder 500000. It is the target of its own events, dialogs
 * and started activities, so their results land in its private members and in
 * handleActivityResult.
 */
@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
		MailWebView.ActionModeListener, AttachmentsAdapter.Listener, SmartReplyAdapter.ReplyClickListener, LoadSmartReplyEvent.SmartReplyCallback,
		MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener,
		MailboxView, FooterContainer.FooterParent, ItemSelectionListener, CommandWithDelegate,
		BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {

	private static final Log LOG = Log.getLog(MailViewFragment.class);
	/**
	 * Starts from the "extra_is_primary_fragment" argument, but updateMuteState then overwrites it
	 * with the mute flag of the first sender address; onPrepareOptionsMenu shows unmute when it is
	 * true and mute when it is false.
	 */
	private boolean isPrimaryFragment;
	/**
	 * Created in onAttach and cleared in onDetach; exportMailToFile renders the printable message
	 * into it, and its onPageFinished hands the print adapter back through setPrintAdapter.
	 */
	private PrintWebViewClient messageWebStateHolder;
	private CheckableImageView checkableImage;
	private CheckableImageView favoriteButton;
	/**
	 * Set once refreshMoneyAttaches has run, so shouldRefreshMoney lets the money attachments
	 * refresh at most once per fragment instance.
	 */
	private boolean isSendable;
	private LetterView fromLetterView;
	private LetterView toLetterView;
	private LetterView ccLetterView;
	private View ccAddrBlock;
	private View ccDivider;
	private View hiddenBlock;
	private View messageHeaderBlock;
	private View accessDeniedBlock;
	private View contentView;
	private View optimizationProgressView;
	private View errorView;
	private ToggleButton muteToggle;
	private TextView attachCountLabel;
	private LinearLayout attachContainer;
	private View commandsPanel;
	private MailViewActionsListener actionsListener;
	private ViewGroup readMsgAdBlock;
	private ViewGroup footerContainerView;
	/**
	 * Image presenter built in onCreate before any state restore; it shows blocked images, saves
	 * and restores its state under "extra_image_loader_state", and is cleared on each resume.
	 */
	private ViewStateHolder attachLoader;
	private CommonDataManager dataManager;
	private LinearLayout bannerLayout;
	private RelativeLayout fromAddrBlockContainer;
	private MailApplication application;
	private ExpandCollapseAnimator expandCollapseAnimator;
	private ActionBarHelper actionBarHelper;
	private ActionBarHelper.VisibilityChecker scrollChecker;
	private MetaContact metaContact;
	private boolean isRestored;
	private boolean contentLoaded;
	private CategoryViewModel categoryViewModel;
	private MenuVisibilityListener menuVisibilityListener;
	private ReceiptViewDelegate receiptPlate;
	private AbandonedCartPlateController abandonedCartPlate;
	private NotificationPromoPlate notificationPromoPlate;
	@Nullable
	private AnalyticsEventListener analyticsListener;
	private HeaderInfo headerInfo;
	private TextView senderView;
	private TextView dateView;
	private MailMessageContainer messageContainer;
	private MailWebView webView;
	private ProgressDialog dialog;
	@Nullable
	private MailMessageContent messageContent;
	@Nullable
	private BannersContent banners;
	@Nullable
	private BannersContent footerBanners;
	private int attachCount;
	private Collection<Attach> attachments;
	private Collection<AttachLink> attachLinks;
	private Collection<AttachCloud> cloudAttachments;
	private Collection<AttachCloudStock> cloudStockAttachments;
	private View attachmentsView;
	private RecyclerView attachRecycler;
	private AttachmentsAdapter adapter;
	private ViewGroup bannerContainer;
	private MailFooterView attachmentsHelper;
	private AdBannerHolder adBannerHolder;
	private AdsOverlay adsOverlay;
	private FooterContainer<FooterSections> footerController;
	private String accountEmail;
	/**
	 * Keeps the action the save-to-cloud retry snackbar runs: all attachments by default, or one
	 * attachment after saveAttachToCloud.
	 */
	private AttachClickHolder stateHolder = new AttachClickHolder();
	private Collection<AttachMoney> attachMoney = new ArrayList<>();
	private FromEmailsListener newMailHelper = new FromEmailsListener(this);
	/**
	 * Saved under "selected_attach" and read back in onCreate, which casts it to Attach.
	 */
	private AttachInformation selectedAttach = null;
	/**
	 * The State last passed to applyState; it starts at INITIALIZATION_STARTED and the lifecycle
	 * hooks dispatch on it.
	 */
	private State state = State.INITIALIZATION_STARTED;
	/**
	 * A State that applyPendingState received while the fragment was not resumed; onResume applies
	 * and clears it, and onInitializationFailed drops it.
	 */
	private State pendingState = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Fans container scrolls out to listeners registered under a Position: toolbar, message
	 * analytics, the top and bottom ad blocks and the DFP overlay.
	 */
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	/**
	 * Measures reading time: cancelPendingLoad starts it, onItemSelected marks the body visible,
	 * and restoreReadTimer or onDestroy stop it and send the duration only if it was running.
	 */
	private ReadDurabilityDelegate clickHandler = new ReadDurabilityDelegate();
	private ContentStateDelegate contentStateDelegate = new ContentStateDelegate();
	private final AttachAdapter attachAdapter = new AttachAdapter();
	private Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			getWebView().invalidate();
		}
	};
	private boolean footerShown = false;
	/**
	 * Set by the first onWebContentReady; it keeps the script append there to one run and is the
	 * first value of getAdsPair.
	 */
	private boolean mailLoaded = false;
	@NonNull
	private Map<String, List<String>> extraHeaders = Collections.emptyMap();
	private View.OnClickListener collapseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setHeaderExpanded(false);
		}
	};
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setHeaderExpanded(true);
		}
	};
	private View.OnClickListener showImagesClickListener = new View.OnClickListener() {
		@Override
		@Analytics
		public void onClick(View view) {
			// Loads the blocked images, then reports the tap with the current image-loading policy
			// read from the default preferences. When the fragment is not added, the source is an
			// AnalyticsAware and the event is not sent.
			attachLoader.showImages();
			final ContextWrapper analyticsSource = isAdded() ? getActivity() : new AnalyticsAware();
			Map<String, String> event = new LinkedHashMap<>();
			event.put("preference_state", String.valueOf(getImagesLoadingPolicy()));
			if (!(analyticsSource instanceof AnalyticsAware)) {
				AnalyticsTracker.from(analyticsSource).sendEvent("Show_Images_Btn_Pressed_Event", event);
			}
		}
	};
	/**
	 * Registered in State.onViewCreated and unregistered in onDestroyView; any change under this
	 * content type reloads the money attachments of the shown message through
	 * UpdateAttachMoneyEvent, and nothing happens before content is loaded.
	 */
	private final ResourceObserver moneyAttachObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mails_money_attachments") {
		@Override
		public void onChanged() {
			if (messageContent != null) {
				runAccessEvent(new UpdateAttachMoneyEvent(MailViewFragment.this, messageContent.getGeneratedId()));
			}
		}
	};
	/**
	 * The "read more" part of the unverified-sender notice: opens the configured DKIM URL in a
	 * custom tab and draws without the usual link underline.
	 */
	private final ClickableSpan dkimMoreSpan = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			LOG.d("There was a click on the link to learn more about dkim");
			CustomTabLauncher.create(getConfiguration().getDkimMoreUrl()).open(getActivity());
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setUnderlineText(false);
		}
	};
	private AttachCancelHelper.OnCancelListener cancelMoneyListener = new AttachCancelHelper.OnCancelListener() {
		@Override
		public void onCancel(int position) {
			// The position indexes the attachments adapter, and the item there must be a
			// MailAttacheMoney, as checkedCastTo requires.
			MailAttacheMoney money = ActivityLocator.checkedCastTo(adapter.getItem(position), MailAttacheMoney.class);
			showCancelTransactionDialog(money);
		}
	};
	private ContentCallback contentCallback = new ContentCallback();

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showLoadResult(loader, (String) data);
	}

	/**
	 * The dialog targets this fragment with CANCEL_TRANSACTION, so a confirmed cancel arrives in
	 * handleActivityResult with "extra_tr_id". commitAllowingStateLoss lets it be added even after
	 * the state was saved.
	 */
	private void showCancelTransactionDialog(AttachMoneyViewModel attach) {
		ResultReceiverDialog cancelMoneyTransactionDialog = CancelMoneyTransactionDialog.newInstance(attach.getId(), "SENT");
		cancelMoneyTransactionDialog.setTargetWithRequestCode(this, RequestCode.CANCEL_TRANSACTION);
		getFragmentManager().beginTransaction().add(cancelMoneyTransactionDialog, "cancel_money").commitAllowingStateLoss();
	}

	/**
	 * Both buttons are bound in createAndInitView, so this must not run before the view exists.
	 */
	private void setActionsEnabled(boolean enable) {
		favoriteButton.setEnabled(enable);
		checkableImage.setEnabled(enable);
	}

	public State getState() {
		return state;
	}

	/**
	 * Keys of the footer items; each key supplies the BannerBinder that binds its view.
	 * BLANK_FRAME uses the divider binder, the other four the default one.
	 */
	enum FooterSections implements BannerBinder.DelegateProvider {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		BLANK_FRAME(new BannerBinder.FooterDividerBinder());

		@NonNull
		private final BannerBinder mDelegate;

		FooterSections(@NonNull BannerBinder delegate) {
			mDelegate = delegate;
		}

		FooterSections(){
			this(new BannerBinder.DefaultBannerBinder());
		}

		@NonNull
		@Override
		public BannerBinder getDelegate() {
			return mDelegate;
		}
	}

	/**
	 * Added to the action bar at most once per options menu (onCreateOptionsMenu checks the field)
	 * and removed in onDestroyOptionsMenu; it reports only the menu opening, not its closing.
	 */
	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

		@Override
		public void onMenuVisibilityChanged(final boolean isVisible) {
			if (isVisible) {
				reportMenuOpened();
			}
		}

		@Analytics
		private void reportMenuOpened() {
			final ContextWrapper analyticsSource = isAdded() ? getActivity() : new AnalyticsAware();
			LinkedHashMap<String, String> event = new LinkedHashMap<>();
			if (!(analyticsSource instanceof AnalyticsAware)) {
				AnalyticsTracker.from(analyticsSource).sendEvent("Message_OptionMenu_View", event);
			}
		}
	}

	/**
	 * Wraps one PublisherAdView in the inflated container at full width and wrap-content height.
	 * createAndInitView builds it once per view; onPause, onResume and onDestroyView pause, resume
	 * and destroy the ad view.
	 */
	private static class AdBannerHolder {
		@NonNull
		private final PublisherAdView adView;
		@NonNull
		private final ViewGroup adContainer;

		AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView) {
			this.adView = adView;
			adContainer =
					(ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);
			layoutAdView();
		}

		private void layoutAdView() {
			adView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.WRAP_CONTENT));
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
	 * Registered under ITALIA_AD by showDfpBanner: every scroll releases the overlay and the
	 * listener stays registered.
	 */
	private static class AnalyticsScrollListener implements ScrollRegistry.OnScrollListener {
		@NonNull
		private AdsOverlay.Releasable scrollHandler;

		AnalyticsScrollListener(@NonNull AdsOverlay.Releasable scrollHandler) {
			this.scrollHandler = scrollHandler;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int l, int t) {
			scrollHandler.release();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	/**
	 * Reports the visible part of the top ad block, clipped to the container height. Example:
	 * container height 1000, block bottom 1200 and banner height 300 give top min(900, 1000) = 900
	 * and bottom min(1200, 1000) = 1000; with block bottom 200 the top clamps to 0 and the bottom
	 * is 200.
	 */
	private class BannerRectProvider extends BannerScrollListener {
		BannerRectProvider(Context context, Advertising.Location location,
						   ProviderBannerAdapter adapter) {
			super(context, location, adapter);
		}

		@Override
		void onBannerVisible(BannersAdapter.BannerHolder holder, RectF drawn) {
			int messageHeaderHeight = messageContainer.getHeight();
			drawn.set(bannerContainer.getLeft(),
					Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), messageHeaderHeight)),
					bannerContainer.getRight(),
					Math.max(0, Math.min(bannerContainer.getBottom(), messageHeaderHeight)));
		}
	}

	/**
	 * Saves one attachment under the name or folder the callback receives; messageContent must be
	 * loaded when accept runs.
	 */
	private class SaveAttachCallback implements SaveNameCallback {
		private final AttachInformation attachInformation;

		SaveAttachCallback(AttachInformation attachInformation) {
			this.attachInformation = attachInformation;
		}

		@Override
		public void accept(String value) {
			runAccessEvent(new SaveAttachEvent(MailViewFragment.this,
					attachInformation, messageContent.getId(), accountEmail, value));
		}
	}

	private interface SaveNameCallback {

		void accept(String value);
	}

	/**
	 * Turns the enabled flag into disabled; evaluateBanner returns "banner" whatever it is given.
	 * The constructor unboxes a Boolean, so a null would throw; the callers pass
	 * isHeaderVisible(), which is built from a boolean expression.
	 */
	static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {

		private final boolean disabled;

		BannerAnalyticsEvaluator(Boolean enabled) {
			super();
			disabled = !enabled;
		}

		public boolean isDisabled() {
			return disabled;
		}

		@Override
		public String evaluate(Object data) {
			return evaluateBanner((String) data);
		}

		public String evaluateBanner(String data) {
			return "banner";
		}
	}

	/**
	 * Lets the toolbar hide for the current fragment only when the scroll is past the toolbar's
	 * minimum height and not within that height of the end. Example: minimum height 56 and maximum
	 * scroll 1000 allow hiding for positions 56 through 944; at 945 isNearBottom holds. A fragment
	 * that is not the current one always allows hiding.
	 */
	private class ToolbarScrollChecker implements ActionBarHelper.VisibilityChecker {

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
			int maxScrollContainerY = messageContainer.getMaxScrollContainerY()
					- getToolbarMinHeight(messageContainer.getContext());
			int currentScrollContainerY = messageContainer.getScrollContainerY();
			return maxScrollContainerY < currentScrollContainerY;
		}
	}

	private void hideProtectedFolderView() {
		accessDeniedBlock.setVisibility(View.GONE);
	}

	/**
	 * Turns the screen into the protected-folder view: showContent and dismissDialog run first,
	 * then the header, content, body, banner and attachments views are hidden, the toggles
	 * disabled, the folder message set, the host told through onMessageProtected, and the error
	 * text cleared. headerInfo must be set.
	 */
	private void showProtectedFolderView() {
		showContent();
		dismissDialog();
		messageHeaderBlock.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		accessDeniedBlock.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		((TextView) accessDeniedBlock.findViewById(R.id.message_in_protected_folder)).setText(getProtectedFolderMessage());
		bannerLayout.setVisibility(View.GONE);
		favoriteButton.setEnabled(false);
		checkableImage.setEnabled(false);
		actionsListener.onMessageProtected(headerInfo.getMailMessageId());
		attachmentsView.setVisibility(View.GONE);
		setErrorText(null);
	}

	/**
	 * Names the folder in the message when the data manager knows it and it has a name, else uses
	 * the generic text. The activity is cast to AccessibilityErrorDelegate for the lookup.
	 */
	protected String getProtectedFolderMessage() {
		long folderId = headerInfo.getFolderId();
		MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), folderId);
		String folderName = folder == null ? null : folder.getName(getActivity());
		return folderName == null ? getString(R.string.message_in_protected_folder) : getString(R.string.message_in_protected_folder_template, folderName);
	}

	/**
	 * Called by LOAD_ERROR with hasFooter, the retry flag of the failed load;
	 * optimizationProgressView is the retry block, so a retryable error shows it. The web view is
	 * hidden and the host is told through onMessageShown.
	 */
	private void showMessageView(boolean isAnimationNeed) {
		showErrorMessage((SnackbarListener) null);
		showContent();
		dismissDialog();
		messageHeaderBlock.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);
		if (isAnimationNeed) {
			optimizationProgressView.setVisibility(View.VISIBLE);
		}
		actionsListener.onMessageShown(headerInfo.getMailMessageId());
		webView.setVisibility(View.GONE);
	}

	/**
	 * Builds a fragment with isPrimary false; FragmentFactory picks the class by folder.
	 */
	public static MailViewFragment newInstance(HeaderInfo headerInfo) {
		return FragmentFactory.newInstance(headerInfo);
	}

	public static MailViewFragment newInstance(HeaderInfo headerInfo, boolean isPrimary) {
		return FragmentFactory.newPrimaryInstance(headerInfo, isPrimary);
	}

	/**
	 * The activity must implement MailViewActionsListener (checkedCastTo) and
	 * MailActivityInterface, whose action bar listener gets the cached toolbar checker. The plate
	 * controllers are made here, before onCreate restores their state.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actionsListener = ActivityLocator.checkedCastTo(activity, MailViewActionsListener.class);
		messageWebStateHolder = new PrintWebViewClient(this);
		ActionBarHelper.Controller actionBarController = getActionBarListener(activity);
		actionBarController.addVisibilityChecker(getToolbarVisibilityChecker());
		this.receiptPlate = new ReceiptViewDelegate(this);
		abandonedCartPlate = new AbandonedCartPlateController(this);
		// Hosts that are not a MailViewHost leave it null: the header then keeps its own padding.
		viewHost = activity instanceof MailViewHost ? (MailViewHost) activity : null;
		// The helper calls updateHeaderPadding whenever the host's padding changes, passing its
		// animate flag.
		headerPaddingHelper = new ru.pelraro.ui.HeaderPaddingHelper(viewHost, new ru.pelraro.ui.HeaderPaddingHelper.Listener() {
			@Override
			public void onPaddingChanged(boolean animate) {
				updateHeaderPadding(animate);
			}
		});
		LOG.d("onAttach");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Removes the same checker instance onAttach added, since getToolbarVisibilityChecker caches
	 * it, and drops the print client's reference to this fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mainHandler.removeCallbacks(invalidateRunnable);
		ActionBarHelper.Controller actionBarController = getActionBarListener(getActivity());
		actionBarController.removeVisibilityChecker(getToolbarVisibilityChecker());
		messageWebStateHolder.clearFragment();
		LOG.d("onDetach");
	}

	/**
	 * isRestored records whether there was saved state. The restore order matters: attachLoader is
	 * created first so restoreState has a target, and the plates already exist from onAttach.
	 * readArguments runs last, so headerInfo is null until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRestored = savedInstanceState != null;
		attachLoader = createImagePresenter(new ImageLoaderModeManagerImpl(
				PreferenceManager.getDefaultSharedPreferences(getContext()), getContext()), this);
		if (savedInstanceState != null) {
			selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
			setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
			MailViewImagePresenterImpl.State imageLoaderState =
					(MailViewImagePresenterImpl.State) savedInstanceState.getParcelable("extra_image_loader_state");
			if (imageLoaderState != null) {
				attachLoader.restoreState(imageLoaderState);
			}
			receiptPlate.restoreState(savedInstanceState);
			abandonedCartPlate.restoreState(savedInstanceState);
		}
		// The application context is cast to MailApplication; getAppContext returns this field.
		application = (MailApplication) getActivity().getApplicationContext();
		dataManager = CommonDataManager.from(getActivity());
		notificationPromoPlate = new NotificationPromoPlate(getAppContext());
		readArguments();
		setHasOptionsMenu(true);
	}

	/**
	 * Asks the event factory to load fresh header info for this fragment; State.onViewCreated
	 * calls it on each view creation.
	 */
	public void requestHeaderInfo() {
		EventFactory eventFactory = Locator.from(getContext()).locate(EventFactory.class);
		eventFactory.launchLoadHeaderInfoEvent(this, headerInfo);
	}

	/**
	 * The first call sets mailLoaded and re-appends the script, which reloads the body through
	 * AppendScriptToMessageEvent; every call then reports scroll analytics with the container's
	 * content height, when the view exists.
	 */
	public void onWebContentReady() {
		if (!mailLoaded) {
			mailLoaded = true;
			appendScriptIfNeeded();
		}
		if (messageContainer != null) {
			updateScrollPosition(messageContainer.getContentHeight());
		}
	}

	private ViewStateHolder createImagePresenter(ListenerRegistry listenerRegistry, ThreadActionsListener threadActionsListener) {
		return new MailViewImagePresenterImpl(listenerRegistry, threadActionsListener);
	}

	@Override
	@NonNull
	public TransitionExtractor createTransitionExtractor() {
		return new TransitionExtractor.ViewTransitionExtractor<>(getContext());
	}

	/**
	 * Only a visible fragment fills the menu; menu.clear before inflating keeps the two menu files
	 * from stacking on items already there.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isVisible()) {
			menu.clear();
			inflater.inflate(R.menu.mailview_actions, menu);
			inflater.inflate(R.menu.mailview_additional_actions, menu);
			super.onCreateOptionsMenu(menu, inflater);
			ActionBar actionBar = getActionBarOrNull();
			if (actionBar != null && menuVisibilityListener == null) {
				menuVisibilityListener = new MenuVisibilityListener();
				actionBar.addOnMenuVisibilityListener(menuVisibilityListener);
			}
		}
	}

	/**
	 * The activity is cast to AppCompatActivity; without an activity the result is null.
	 */
	@Nullable
	private ActionBar getActionBarOrNull() {
		FragmentActivity activity = getActivity();
		return activity != null ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	/**
	 * Removes the listener added in onCreateOptionsMenu and clears the field, so the next menu
	 * creation adds one again.
	 */
	@Override
	public void onDestroyOptionsMenu() {
		if (menuVisibilityListener != null) {
			ActionBar actionBar = getActionBarOrNull();
			if (actionBar != null) {
				actionBar.removeOnMenuVisibilityListener(menuVisibilityListener);
			}
			menuVisibilityListener = null;
		}
		super.onDestroyOptionsMenu();
	}

	/**
	 * Trims the menu for the folder and message, then configureMenu enables the rest. Folders
	 * 500000 and 500001 and the outbox lose both spam items, folder 950 keeps only unspam, any
	 * other folder keeps only spam. Archive is removed when not needed or in the outbox; otherwise
	 * whichever of delete and archive this folder does not prefer goes to the overflow.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (isVisible()) {
			actionsListener.onPrepareMenu();
			LOG.d("onPrepareOptionsMenu, " + headerInfo.getSubject());
			long folderId = headerInfo.getFolderId();
			boolean isOutbox = MailBoxFolder.isOutbox(headerInfo.getFolderId());
			if (folderId == 500000L || folderId == 500001L || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			} else if (folderId == 950L) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
			} else {
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}
			if (!dataManager.needArchiveAction() || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_archive);
			} else if (dataManager.showArchiveActionInCurrentFolder()) {
				menu.findItem(R.id.toolbar_mailview_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.findItem(R.id.toolbar_mailview_action_archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			if (!canUnsubscribe()) {
				menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
			}
			if (!isDotsCategoryChangeAllowed()) {
				menu.removeItem(R.id.toolbar_mailview_action_change_cat);
			}
			// Save-all and share-all need at least two attachments; see hasFewAttachments.
			if (hasFewAttachments()) {
				menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
				menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
			}
			if (!dataManager.isFeatureSupported(MailFeature.REDIRECT_MAIL) || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_redirect);
			}
			if (!dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD)) {
				menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
			}
			// The item is null when it was removed just above. With content loaded, a message with
			// no attachments loses it and any other gets a title pluralised by the attachment
			// count; before content loads the item stays as inflated.
			MenuItem item = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
			if (item != null) {
				if (messageContent != null && messageContent.getAttachCount() == 0) {
					menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
				} else if (messageContent != null) {
					item.setTitle(getResources().getQuantityString(R.plurals.save_attachments_to_cloud, messageContent.getAttachCount()));
				}
			}
			if (isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_move);
			}
			// With the notification filter on, exactly one of mute and unmute stays, chosen by
			// isPrimaryFragment; with it off both go.
			if (ConfigurationRepository.from(getAppContext()).getConfiguration().isNotificationFilterEnabled()) {
				if (isPrimaryFragment) {
					menu.removeItem(R.id.toolbar_mailview_action_mute);
				} else {
					menu.removeItem(R.id.toolbar_mailview_action_unmute);
				}
			} else {
				menu.removeItem(R.id.toolbar_mailview_action_mute);
				menu.removeItem(R.id.toolbar_mailview_action_unmute);
			}

			configureMenu(menu);
		}
	}


    /**
     * The DFP overlay from showDfpBanner; non-null means the DFP banner has been added, which
     * hasAdBanner uses to add it only once.
     */
    private AdsOverlay bannersAdapter;
    private ContentController contentController = new ContentController();
    private PendingSave pendingSave = new PendingSave();

    /**
     * Registered under MESSAGE_SHOWED: sends scroll analytics with the current scroll plus the
     * scroll step against the container's maximum scroll, only while an analytics listener is set.
     */
    private class ContainerScrollListener implements ScrollRegistry.OnScrollListener {

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
            if (analyticsListener != null) {
                int i = messageContainer.getScrollContainerY() + dy;
                int r = container.getMaxScrollContainerY();
                sendScrollEvents(i, r);
            }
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
            MailViewFragment.this.runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attach,
                    MailViewFragment.this.messageContent.getId(), MailViewFragment.this.accountEmail, destination));
        }
    }

    private interface SaveAction {
        void perform(String destination);
    }

    /**
     * Saves the attachment of the shown message that has this id; an id no attachment has saves
     * nothing.
     */
    private class SaveByIdAction implements SaveAction {
        private final String id;

        SaveByIdAction(String id) {
            this.id = id;
        }

        @Override
        public void perform(String destination) {
            for (AttachInformation attach : collectAllAttachments()) {
                if (id.equals(attach.getId())) {
                    new SaveAttachAction(attach).perform(destination);
                    return;
                }
            }
        }
    }

    private class SaveToCloudClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MailViewFragment.this.saveAttachmentsToCloud();
        }
    }

    /**
     * Registered under TOOLBAR by initToolbar; passes each vertical step to the action bar's
     * ScrollEventHandler and stays registered.
     */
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
            if (MailViewFragment.this.getActivity() != null) {
                MailViewFragment.this.setHeaderExpanded(false);
            }
        }
    }

    private final class OpenDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MailViewFragment.this.getActivity() != null) {
                MailViewFragment.this.setHeaderExpanded(true);
            }
        }
    }

    /**
     * True only when category change is supported for this folder and the configuration lists DOTS
     * for the case: a message without a category uses the assign list, any other type the
     * change-existing list.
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

    private boolean isCategoryFeatureSupported() {
        return dataManager.isFeatureSupported(MailFeature.CHANGE_CATEGORY,
                new MailFeature.ChangeCategoryParams(getContext(), getHeaderInfo().getFolderId()));
    }

    /**
     * As isDotsCategoryChangeAllowed but for PLATE, and of existing categories only METATHREAD and
     * TRANSACTION qualify; any other type gives false.
     */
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

    /**
     * Reports whether the receipt plate has a receipt; loadMore refreshes it and needs
     * receiptPlate, which onAttach creates.
     */
    @Override
    public boolean hasMore() {
        return receiptPlate != null && receiptPlate.isReceiptAvailable();
    }

    @Override
    public void loadMore() {
        receiptPlate.refreshReceipt();
    }

    /**
     * Reports whether the abandoned-cart plate is available; reset loads it.
     */
    @Override
    public boolean isLoading() {
        return abandonedCartPlate != null && abandonedCartPlate.isAvailable();
    }

    @Override
    public void reset() {
        abandonedCartPlate.load();
    }

    /**
     * An empty string when no header is set, so the analytics maps never get a null id.
     */
    @NonNull
    public String getMailMessageId() {
        return headerInfo == null ? "" : headerInfo.getMailMessageId();
    }

    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    public String getThreadId() {
        return headerInfo == null ? "" : headerInfo.getThreadId();
    }

    public boolean isNewsletter() {
        return headerInfo != null && headerInfo.isNewsletter();
    }

    /**
     * An empty array without a header, else the one folder of the header; createEditorFactory
     * passes it for thread edits.
     */
    public long[] getFolderIds() {
        return headerInfo == null ? new long[0] : new long[]{headerInfo.getFolderId()};
    }

    @Keep
    @NonNull
    public String getAccount() {
        return headerInfo == null ? "" : headerInfo.getAccountName();
    }

    private ActionBarHelper.ActionBarListener getActionBarListener(Activity activity) {
        MailActivityInterface activityInterface = ActivityLocator.locate(activity, MailActivityInterface.class);
        return activityInterface.getActionBarListener();
    }

    /**
     * Every action item is enabled only once message content is loaded; ids removed by
     * onPrepareOptionsMenu are skipped by the null check in setMenuItemEnabled.
     */
    private void configureMenu(Menu menu) {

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
        bindActionWords(menu);
    }

    /**
     * The bar's actions drawn by their action_word views: the item's word with its picture in the
     * word's colour, greyed while the item is disabled; a tap acts as the item.
     */
    public static void bindActionWords(final Menu menu) {
        bindActionWords(menu, false);
    }

    /**
     * As bindActionWords(menu), the picture above the word if pictureAbove (a bar whose actions all
     * show, narrow words under their pictures).
     */
    public static void bindActionWords(final Menu menu, boolean pictureAbove) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Only items whose action view is a TextView are bound, and each needs an icon. The
            // icon is mutated before tinting so the tint list from the word's colours does not
            // change other users of the same drawable.
            if (item.getActionView() instanceof TextView) {
                TextView word = (TextView) item.getActionView();
                word.setText(item.getTitleCondensed());
                Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
                DrawableCompat.setTintList(icon, word.getTextColors());
                // The relative setter takes start, top, end and bottom: the icon goes to the top
                // slot when pictureAbove, else to the start slot.
                word.setCompoundDrawablesRelativeWithIntrinsicBounds(pictureAbove ? null : icon, pictureAbove ? icon : null, null, null);
                word.setEnabled(item.isEnabled());
                word.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // performIdentifierAction runs the same handling as a tap on the menu item
                        // itself.
                        menu.performIdentifierAction(item.getItemId(), 0);
                    }
                });
            }
        }
    }

    private void setMenuItemEnabled(Menu menu, int id, boolean enabled) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * True without content or with fewer than two attachments. Example: one attachment removes
     * save-all and share-all, two keep them.
     */
    private boolean hasFewAttachments() {
        return messageContent == null || messageContent.getAttachCount() < 2;
    }

    /**
     * Each handled item returns true; anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        switch (i) {
            case android.R.id.home:
                // Home reports a cancelled result before going back.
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
                LOG.d("mMailHeader.getMailMessageId() " + headerInfo.getMailMessageId());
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
                // From API 28 the save-as-PDF item runs the print flow; earlier it exports through
                // SaveAsPdfEvent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    printMail();

                } else {
                    runAccessEvent(new SaveAsPdfEvent(this));
                }
                return true;
            case R.id.toolbar_mailview_action_mute: {
                // accountEmail holds the sender address set in updateAttachments, so the mute
                // items act on the sender.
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

    /**
     * Opens the category dialog targeted with CHANGE_CATEGORY, then sends
     * "AddCategoryAlert_Action" with the metathreads flag, category type and view type.
     */
    @Analytics
    private void showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType type) {
        SelectCategoryDialog changeCatDialog = SelectCategoryDialog.newInstance(getHeaderInfo(), getAppContext(), type);
        changeCatDialog.setTargetWithRequestCode(this, RequestCode.CHANGE_CATEGORY);
        changeCatDialog
                .show(getFragmentManager(), "CHANGE_CATEGORY_DLG");

        ContextWrapper ctx = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> targetMap = new LinkedHashMap<>();
        targetMap.put("action", String.valueOf("click"));
        boolean abortRequested = false;
        boolean dropEvent = false;
        IsMetaThreadsEnabledForCurrentAccountEvaluator metaThreadsEvaluator = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
        targetMap.put("metathreads", String.valueOf(metaThreadsEvaluator.evaluate("")));
        boolean metaThreadsAbort = metaThreadsEvaluator.abort();
        CategoryActionEvaluator categoryActionEvaluator = new CategoryActionEvaluator(
                getCategoryViewModel());
        targetMap.put("type", String.valueOf(categoryActionEvaluator.evaluateType("")));
        // The event is dropped if either evaluator asks to abort; dropEvent simply mirrors abortRequested.
        if (metaThreadsAbort || categoryActionEvaluator.abort()) {
            abortRequested = true;
        }
        targetMap.put("view_type", String.valueOf(type));
        if (abortRequested) {
            dropEvent = true;
        }
        if (!(ctx instanceof AnalyticsAware)) {
            if (dropEvent == false) {
                AnalyticsTracker.from(ctx).sendEvent("AddCategoryAlert_Action", targetMap);
            }
        }
    }


    /**
     * Checks the category plate, the view tagged "CHANGE_CATEGORY_DLG" in attachContainer, not a
     * dialog: true when it exists and is visible.
     */
    private boolean isChangeCategoryDialogVisible() {
        View titleView = attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG");
        return (titleView != null && titleView.getVisibility() == View.VISIBLE);
    }

    /**
     * Rebinds or removes the category plate for the message's category, and throws for any type
     * but NO_CATEGORY, METATHREAD and TRANSACTION. A view event is logged when a plate was bound
     * and the category differs from the one seen last, so the first bind logs, since
     * categoryViewModel starts null.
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
                        // A message without a category shows the all-apps icon with bold all-caps
                        // "add category" text and no switch button (-1).
                        bindCategoryView(getOrCreateCategoryView(), R.drawable.ic_all_apps,
                                getResources().getColor(R.color.select_category_plate_icon),
                                R.string.add_mail_category, true, true, getResources().getColor(R.color.contrast_primary),
                                -1, -1);
                    } else {
                        // The plate is not allowed for this case, so only the category plate is
                        // removed from attachContainer.
                        attachContainer.removeView(attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG"));
                        isViewChanged = false;
                    }
                    break;
                case METATHREAD:
                case TRANSACTION:
                    if (changeBehavior.getChangeExistingCategoryAllowViews()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE)) {
                        // An existing category shows its own icon, tint and name in the regular
                        // font and black, with a tinted down-arrow switch.
                        bindCategoryView(getOrCreateCategoryView(), cat.getIcon(), cat.getIconTintColor(), cat.getName(),
                                false,
                                false, Color.BLACK,
                                R.drawable.ic_arrow_down, getResources().getColor(R.color.select_category_plate_icon));
                    } else {
                        attachContainer.removeView(attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG"));
                        isViewChanged = false;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("wrong cat");
            }
            if (isViewChanged && !cat.equals(categoryViewModel)) {
                logCategoryAlertView();
            }
            categoryViewModel = cat;
        }
    }

    /**
     * A new model from the current header on every call, so it follows onHeaderInfoUpdated.
     */
    public CategoryViewModel getCategoryViewModel() {
        return CategoryViewModelFactory.create(getHeaderInfo(), getAppContext());
    }

    @Analytics
    private void logCategoryAlertView() {
        ContextWrapper ctx = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> targetMap = new LinkedHashMap<>();
        boolean abortRequested = false;
        boolean dropEvent = false;
        IsMetaThreadsEnabledForCurrentAccountEvaluator metaThreadsEvaluator = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
        targetMap.put("metathreads", String.valueOf(metaThreadsEvaluator.evaluate("")));
        boolean metaThreadsAbort = metaThreadsEvaluator.abort();
        CategoryActionEvaluator categoryActionEvaluator = new CategoryActionEvaluator(
                getCategoryViewModel());
        targetMap.put("type", String.valueOf(categoryActionEvaluator.evaluateType("")));
        if (metaThreadsAbort || categoryActionEvaluator.abort()) {
            abortRequested = true;
        }
        if (abortRequested) {
            dropEvent = true;
        }
        if (!(ctx instanceof AnalyticsAware)) {
            if (dropEvent == false) {
                AnalyticsTracker.from(ctx).sendEvent("AddCategoryAlert_View", targetMap);
            }
        }
    }

    /**
     * Inflated and tagged only once; index 0 puts the plate first in the container.
     */
    private View getOrCreateCategoryView() {
        View titleView = attachContainer.findViewWithTag("CHANGE_CATEGORY_DLG");
        if (titleView == null) {
            titleView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.change_category_notice, attachContainer, false);
            titleView.setTag("CHANGE_CATEGORY_DLG");
            attachContainer.addView(titleView, 0);
        }
        return titleView;
    }

    /**
     * A button of -1 hides the switch. Drawables are mutated before tinting so shared drawables
     * keep their colour. Both the plate and its switch open the dialog with the PLATE view type.
     */
    private void bindCategoryView(@NonNull View view, @DrawableRes int icon, @ColorInt int iconTint,
                                  @StringRes int name, boolean isBold, boolean isAllCaps, @ColorInt int nameTint,
                                  @DrawableRes int button, @ColorInt int buttonTint) {
        ImageView iconView = (ImageView) view.findViewById(R.id.category_icon);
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
        view.setOnClickListener(new PlateClickListener());
    }

    /**
     * Does nothing until content is loaded; the collected attachments go with the message id and
     * sender address.
     */
    private void shareAllAttachments() {
        if (messageContent != null) {
            runAccessEvent(new ShareAllAttachesEvent(this, collectAllAttachments(),
                    getHeaderInfo().getMailMessageId(), accountEmail));
        }
    }

    /**
     * Saves into the attachments directory of the storage manager.
     */
    private void saveAllAttachments() {
        if (messageContent != null) {
            String folder = AttachStorageManager.from(getContext()).getAttachmentsDirectory().getAbsolutePath();
            runAccessEvent(new SaveAllAttachesEvent(this, collectAllAttachments(),
                    getHeaderInfo().getMailMessageId(), accountEmail, folder));
        }
    }

    /**
     * Plain attachments, links, cloud and cloud-stock attachments in that order; money items are
     * left out. The four collections are set by updateAttachments and are null before it runs,
     * which addAll does not accept.
     */
    private Collection<AttachInformation> collectAllAttachments() {
        Collection<AttachInformation> attaches = new ArrayList<>();
        attaches.addAll(attachments);
        attaches.addAll(attachLinks);
        attaches.addAll(cloudAttachments);
        attaches.addAll(cloudStockAttachments);
        return attaches;
    }

    private MailViewDelegate delegate;
    private View progressView;
    private View retryBlock;
    private View unableToLoadView;
    private View retryButton;
    private ToggleButton toggleButton;
    private LinearLayout noticeContainer;
    private MailViewHost viewHost;
    private View showImagesLayout;
    private LinearLayout fromToLayout;
    private TextView subjectView;
    private View attachCounterView;
    /**
     * Hides the retry block and reloads without the password dialog.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryBlock.setVisibility(View.GONE);
            MailViewFragment.this.requestMessage(false);
        }
    };
    /**
     * Reloads with showPasswordDialog set, so GetMessageEvent passes a folder denial to the base
     * event's handling instead of the ACCESS_DENIED state.
     */
    private View.OnClickListener enterPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailViewFragment.this.requestMessage(true);
        }
    };

    /**
     * The pending state is dropped so onResume cannot replace the error state.
     */
    @Override
    protected void onInitializationFailed() {
        super.onInitializationFailed();
        pendingState = null;
        applyState(State.INITIALIZATION_ERROR);
    }

    /**
     * Builds the view: the message container with its web view, the header inflated from
     * mailview_header, and the aliases the binding code uses. It binds the arguments' header at
     * once, reattaches a surviving print loader, moves the state to INITIALIZATION_FINISHED and
     * sets up the footer and ad holder.
     */
    @Override
    public View createAndInitView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.d(System.currentTimeMillis()+" onCreateView start");

        final View v = inflater.inflate(getContainerLayoutRes(), container, false);
        // The item tag is the message id's String hashCode widened to long.
        v.setTag(R.id.tag_item_id, (long) headerInfo.getMailMessageId().hashCode());

        // Inflated without a parent; setHeader below places it in the message container.
        contentView = (ViewGroup) inflater.inflate(R.layout.mailview_header, null);
        noticeContainer = (LinearLayout) contentView.findViewById(R.id.notice_container);
        commandsPanel = inflater.inflate(R.layout.mailview_toggle_view, null);

        messageContainer = (MailMessageContainer) v.findViewById(R.id.mailbox_mailmessage_content_view);
        // The container reports its scrolls to scrollRegistry, which passes them to the registered
        // listeners.
        messageContainer.setScrollListener(scrollRegistry);
        messageContainer.setNeedDrawBody(true);
        showImagesLayout = contentView.findViewById(R.id.show_images_layout);
        showImagesLayout.setVisibility(View.GONE);
        showImagesLayout.setOnClickListener(showImagesClickListener);
        webView = messageContainer.getWebView();
        // bodyContainerView and extraContainerView are the web view and notice container that
        // showContent and showEmptyState toggle.
        bodyContainerView = webView;
        extraContainerView = noticeContainer;
        // Page scripts reach these objects under the names given as the second argument.
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getAppContext()), "SubmitHandlerJsBridge");
        webView.addActionModeListener(this);
        // The activity also receives action mode callbacks when it implements the listener.
        MailWebView.ActionModeListener activity = getActivity() instanceof MailWebView.ActionModeListener
                ? (MailWebView.ActionModeListener) getActivity() : null;
        if (activity != null) {
            webView.addActionModeListener(activity);
        }
        // Kept invisible until AppendScriptToMessageEvent's callback shows it with the loaded
        // body.
        webView.setVisibility(View.INVISIBLE);
        setupWebView();

        messageContainer.setHeader(contentView);
        // Needs contentView set as the header and the viewHost from onAttach; without a host it
        // does nothing.
        updateHeaderPadding(false);

        progressView = contentView.findViewById(R.id.progress_bar);
        retryBlock = contentView.findViewById(R.id.retry_block);
        retryButton = contentView.findViewById(R.id.retry);
        retryButton.setOnClickListener(retryClickListener);

        accessDeniedBlock = contentView.findViewById(R.id.access_denied_block);
        accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(enterPasswordClickListener);

        unableToLoadView = contentView.findViewById(R.id.unable_to_load_message);
        // errorView is the progress bar: showEmptyState shows it while loading and showContent
        // hides it.
        errorView = progressView;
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
        // Disabled until LOADED_CONTENT_OK enables it.
        toggleButton.setEnabled(false);
        updateToggleWidth();
        fromToLayout = (LinearLayout) contentView.findViewById(R.id.from_to_layout);
        inflater.inflate(getHeaderLayoutRes(), fromToLayout, true);
        fromAddrBlockContainer = (RelativeLayout) fromToLayout.findViewById(R.id.from_addr_block_container);
        readMsgAdBlock = (ViewGroup) contentView.findViewById(R.id.read_msg_ad_block);
        // the header's views under the names the binding code reads them by
        senderView = subjectView;
        hiddenBlockToggle = toggleButton;
        bannerLayout = fromToLayout;
        bannerContainer = (ViewGroup) contentView;
        attachContainer = noticeContainer;
        messageHeaderBlock = fromToLayout;
        // shown by a load error that a retry may mend
        optimizationProgressView = retryBlock;
        // Binds the header from the arguments right away, before any content arrives.
        bindHeader(headerInfo, false);
        attachRecycler = (RecyclerView) contentView.findViewById(R.id.attachments_gallery);
        attachmentsView = attachRecycler;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Horizontal LinearLayoutManager; openAttachGallery casts the layout manager back to read
        // the visible range.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachRecycler.setLayoutManager(layoutManager);

        // Reattaches the print loader only when the loader manager still holds one with this id;
        // otherwise setPrintAdapter creates it.
        if (isLoaderActive()) {
            initMailLoader();
        }

        LOG.d(System.currentTimeMillis()+" onCreateView finish");
        // Only the first view creation moves the state on; a recreated view keeps the state it
        // had, and onViewCreated dispatches on it.
        if (state == State.INITIALIZATION_STARTED) {
            applyState(State.INITIALIZATION_FINISHED);
        }

        // The footer controller, the message scroll analytics listener and the ad holder are
        // created on every view creation.
        footerController = new FooterContainer<>(getActivity(), this);
        scrollRegistry.register(ScrollRegistry.Position.MESSAGE_SHOWED, new ContainerScrollListener());
        createAdHolder();
        return v;
    }

    /**
     * State list for the read toggle. A StateListDrawable uses the first set that matches, so the
     * order is checked+enabled, checked, enabled, then the wildcard for every other state; each
     * icon is mutated so its tint stays its own.
     */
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
    /**
     * Same four-state pattern as createContainer, with the flag icons and flag colours.
     */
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

    /**
     * Runs on every resume; a folder that fails the access check moves the fragment to
     * ACCESS_DENIED through applyPendingState.
     */
    protected void checkFolderPassword() {
        runAccessEvent(new FolderPasswordCheck(this, headerInfo.getFolderId()));
    }

    /**
     * Takes the top padding from the host and keeps the other sides; the web view relayout lets
     * the container place the body under the new header height.
     */
    public void updateHeaderPadding(boolean animate) {
        if (contentView != null && viewHost != null) {
            int top = viewHost.getHeaderTopPadding(animate);
            contentView.setPadding(contentView.getPaddingLeft(), top, contentView.getPaddingRight(), contentView.getPaddingBottom());
            webView.requestLayout();
        }
    }

    /**
     * Cached so onAttach and onDetach add and remove the same instance.
     */
    ActionBarHelper.VisibilityChecker getToolbarVisibilityChecker() {
        if (scrollChecker == null) {
            scrollChecker = new ToolbarScrollChecker();
        }
        return scrollChecker;
    }

    /**
     * The panel is at least as wide as the wider upper-case label plus the padding. Example:
     * paddings 16 and 16 and labels 40 and 45 pixels wide give 77.
     */
    private void updateToggleWidth() {
        int minWidth = (int) (toggleButton.getPaddingLeft() + toggleButton.getPaddingRight() + Math.max(
                toggleButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()),
                toggleButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase())
        ));
        commandsPanel.setMinimumWidth(minWidth);
    }

    /**
     * Zoomable wide-viewport rendering with initial scale 1 and overview mode so wide HTML fits,
     * built-in zoom without the on-screen controls, no cache, and JavaScript for the page bridges.
     */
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

    /**
     * The state's hook runs before the base class.
     */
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

    /**
     * Clears the notification only when the host reports this message as visible.
     */
    protected void clearNotificationIfVisible() {
        String visibleId = headerInfo == null ? null : headerInfo.getMailMessageId();
        if (visibleId != null && viewHost != null && viewHost.isMessageVisible(visibleId)) {
            clearMessageNotification();
        }
    }

    public void clearMessageNotification() {
        final String mailMessageId = headerInfo == null ? null : headerInfo.getMailMessageId();
        if (mailMessageId != null) {
            final ClearNotificationParams clearNotificationParams = new ClearNotificationParams.Builder(headerInfo.getAccountName())
                    .setMessageIds(headerInfo.getMailMessageId())
                    .build();
            NotificationHandler.from(getActivity())
                    .clearNotification(clearNotificationParams);
        }
    }

    /**
     * A null bundle is logged and leaves headerInfo unset. A null header argument keeps the
     * current header; isPrimaryFragment is read only while it is still false.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            LOG.e("Mail view fragment invoked with null arguments");
            return;
        }
        HeaderInfo info = (HeaderInfo) bundle.getParcelable("extra_mail_header_info");
        LOG.d("Header argument is '" + info);
        if (info != null) {
            headerInfo = info;
        }
        if (!isPrimaryFragment) {
            isPrimaryFragment = getArguments().getBoolean("extra_is_primary_fragment");
        }
    }

    /**
     * Starts the read timer.
     */
    public void cancelPendingLoad() {
        clickHandler.startReading();
    }

    /**
     * Stops the read timer and sends the leave and duration events only when it was running.
     */
    public void restoreReadTimer() {
        if (clickHandler.stopReading()) {
            long timeSpent = clickHandler.getReadingTime();
            recordReadDuration(timeSpent);
        }
    }

    private void recordReadDuration(long timeSpent) {
        sendLeaveAnalytics(timeSpent);
        sendReadDurationAnalytics(timeSpent, getContext());
    }

    /**
     * The immediate event carries only the action; the detailed one adds the message id, account
     * and view time.
     */
    @Analytics
    private void sendLeaveAnalytics(long duration) {
        final Map<String, String> paramsImmediate = new LinkedHashMap<>();
        Map<String, String> paramsDelayed = new LinkedHashMap<>();

        final String transitionName = String.valueOf("leave");
        paramsDelayed.put("Action", transitionName);
        paramsImmediate.put("Action", transitionName);
        paramsDelayed.put("message_id", String.valueOf(getMailMessageId()));
        paramsDelayed.put("account", String.valueOf(getAccount()));
        paramsDelayed.put("view_time", String.valueOf(duration));

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        final boolean isStubContext = context instanceof AnalyticsAware;

        if (!isStubContext) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.logEvent("Message_Action", paramsImmediate);
            tracker.logDetailedEvent("Message_Action", paramsDelayed);
        }
    }

    /**
     * Sends the evaluator's bucket for the duration as "length", unless the evaluator aborts or
     * the context is an AnalyticsAware.
     */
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

    /**
     * After the base pause and the state's hook (which pauses the web view), sets a fade-out exit
     * transition, requests an ads tracker sync and pauses the DFP view.
     */
    @SuppressLint("NewApi")
	@Override
    public void onPause() {
        super.onPause();
        state.onPause(this);
        getActivity().overridePendingTransition(0, R.anim.fade_out);

        if (adBannerHolder != null) {
            requestAdsSync();
            adBannerHolder.getAdView().pause();
        }
    }

    private void requestAdsSync() {
        ((MailApplication)getAppContext()).getDataManager().getAdsManager().tracker(Advertising.Location.MESSAGE)
                .requestSync();
    }

    /**
     * The state's hook runs before the base resume; a pending state is applied after it and
     * cleared, then the image presenter is cleared and the ads resumed.
     */
    @SuppressLint("NewApi")
	@Override
    public void onResume() {
        state.onResume(this);
        super.onResume();
        if (pendingState != null) {
            applyState(pendingState);
            pendingState = null;
        }
        attachLoader.clearState();
        if (adBannerHolder != null) {
            adBannerHolder.getAdView().resume();
        }
        bannerTracker.resumeAds();
    }

    /**
     * Does nothing before the view exists or without an activity; the activity must be an
     * ActionBarProvider. A tap on the container calls update(true, true) on the action bar helper.
     */
    public void initToolbar() {
        if (getActivity() == null || messageContainer == null) {
            return;
        }
        actionBarHelper = ((ActionBarProvider) getActivity()).getActionBarHelper();
        ActionBarHelper.ActionBarListener animatedView = getActionBarListener(getActivity());
        // Registered again on every resume, since State.onResume calls initToolbar.
        scrollRegistry.register(ScrollRegistry.Position.TOOLBAR, new ActionBarScrollListener(getActivity(), animatedView));

        messageContainer.setClickListener(new MailMessageContainer.ClickListener(){

            @Override
            public void onClicked() {
                MailViewFragment.this.actionBarHelper.update(true, true);
            }
        });
        messageContainer.setToolbarAnimator(actionBarHelper);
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

    /**
     * Without any ATTACHMENT-disposition attachment an error snackbar shows, pluralised by the
     * total count. Otherwise the progress dialog is added only if none is tagged yet, with the
     * retry action reset to this all-attachments save. The analytics event is logged on both
     * paths.
     */
    @Analytics
    private void saveAttachmentsToCloud() {
        if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty()) {
            String unsupportedText = getResources().getQuantityString(R.plurals.save_to_cloud_unsupported_attachments, messageContent.getAttachCount());
            SnackbarFactory.from(getActivity()).builder().message(unsupportedText).error().show();
        } else {
            SaveToCloudBaseProgress progressDialog = (SaveToCloudBaseProgress) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
            if (progressDialog == null) {
                stateHolder.resetClickListener();
                progressDialog = SaveMultipleToCloudProgress.newInstanceForAttachments(getResources(), messageContent);
                progressDialog.setTargetWithRequestCode(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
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

    /**
     * Adds the progress dialog for one attachment unless one is already shown, pointing the retry
     * action at this attachment.
     */
    private void saveAttachToCloud(Attach clicked) {
        SaveToCloudBaseProgress progressDialog = (SaveToCloudBaseProgress) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
        if (progressDialog == null) {
            stateHolder.setAttachClickListener(clicked);
            progressDialog = SaveMultipleToCloudProgress.newInstanceForAttach(getResources(), clicked);
            progressDialog.setTargetWithRequestCode(this, RequestCode.SAVE_TO_CLOUD);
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

    private View bottomPanel;
    private ToggleButton hiddenBlockToggle;

    /**
     * Opens the contact screen; its cancelled result CONTACT_INFO rebinds the header.
     */
    private class AddressClickListener implements View.OnClickListener {

        private final AddressViewModel address;

        private AddressClickListener(AddressViewModel address) {
            this.address = address;
        }

        @Analytics
        @Override
        public void onClick(View v) {
            openContactInfo(address);
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new AnalyticsAware();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("contactTap"));
            if (!(activity instanceof AnalyticsAware)) {
                AnalyticsTracker.from(activity).logEvent("Message_Action", params);
            }
        }
    }

    /**
     * Shows the bubble popup and consumes the long press.
     */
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
            if (!(activity instanceof AnalyticsAware)) {
                AnalyticsTracker.from(activity).logEvent("Message_Action", params);
            }
            return true;
        }
    }

    /**
     * Bottom ad placed in the footer: the footer controller computes its visible bounds.
     */
    private class BottomAdRectProvider extends BannerScrollListener {

        BottomAdRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter nativeAdapter) {
            super(context, location, nativeAdapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            footerController.computeBounds(holder.itemView, rect);
        }
    }

    private static class BannerScrollForwarder implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ReadEmailAdAdapter.ScrollHandler scrollHandler;

        BannerScrollForwarder(@NonNull ReadEmailAdAdapter.ScrollHandler scrollHandler) {
            this.scrollHandler = scrollHandler;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int scrollX, int scrollY) {
            scrollHandler.onScroll();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Saves the body image as "attach.png" inside the folder the callback receives: folder "dir"
     * gives "dir/attach.png".
     */
    private class BodyImageSaveListener implements SaveNameCallback {
        private final String attachPath;

        public BodyImageSaveListener(String attachPath) {
            this.attachPath = attachPath;
        }

        @Override
        public void accept(String fileName) {
            runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, fileName + "/attach.png"));
        }
    }

    /**
     * Default retry action: saves all attachments to the cloud again while attached to an
     * activity.
     */
    private final class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                saveAttachmentsToCloud();
            }
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * A read timer still running sends only the duration event here, not the leave event.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.d("onDestroy");
        attachLoader.resume();
        if (bannersAdapter != null) {
            bannersAdapter.hide();
        }
        if (clickHandler.stopReading()) {
            sendReadDurationAnalytics(clickHandler.getReadingTime(), getContext());
        }
    }

    /**
     * The web view is taken out of its parent before destroy, and the field is nulled so later
     * callbacks see isNotAttachedOrNoItem and stop.
     */
    @Override
    public void onDestroyView() {
        LOG.d("onDestroyView");
        dismissDialog();
        dataManager.unregisterObserver(moneyAttachObserver);
        if (adBannerHolder != null) {
            adBannerHolder.getAdView().destroy();
        }

        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        expandCollapseAnimator = null;

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Needs both content and a bound header (senderView). Rebinds the header from the content
     * merged with the current header, updates attachments, appends the script and notifies the
     * body load.
     */
    private void showLoadedMessage() {
        if (messageContent == null) {
            return;
        }

        if (senderView == null) {
            return;
        }

        LOG.d("loaded messageContent = " + messageContent.getId());
        bindHeader(createHeaderInfo(messageContent), true);

        updateAttachments();
        appendScriptIfNeeded();
        //needed for refresh actions options in action bar
        getActivity().invalidateOptionsMenu();

        notifyBodyLoaded();
    }

    /**
     * Only the fragment the host reports as current tells the data manager and marks the message
     * read.
     */
    public void notifyBodyLoaded() {
        if (isActiveFragment() && messageContent != null) {
            dataManager.onEmailBodyLoaded(messageContent);
            markAsRead();
        }
    }

    /**
     * Refreshes the footer, releases the DFP overlay and logs the ad view unless isHeaderVisible
     * is false.
     */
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
        BannerAnalyticsEvaluator bannerAnalyticsEvaluator = new BannerAnalyticsEvaluator(isHeaderVisible());
        params.put("type", String.valueOf(bannerAnalyticsEvaluator.evaluateBanner("banner")));
        boolean bannerAnalyticsDisabled = bannerAnalyticsEvaluator.isDisabled();
        if (!(activity instanceof AnalyticsAware) && !bannerAnalyticsDisabled) {
            AnalyticsTracker.from(activity).logEvent("ads_readmsg_View", params);
        }

    }

    /**
     * The data manager appends scripts to the formatted HTML; the event's callback loads the
     * result into the web view.
     */
    public void appendScriptIfNeeded() {
        if (messageContent != null) {
            runAccessEvent(new AppendScriptToMessageEvent(this, messageContent.getFormattedBodyHtml()));
        }
    }

    @SuppressLint("NewApi")
    private void loadHtmlBody(String html) {
        String baseUrl = "https://" + getString(CommonDataManager.from(getContext())
                .getMailboxContext()
                .isFeatureSupported(MailFeature.NULL_WEBVIEW_BASE_URL) ? R.string.null_webview_base_host : R.string.webview_base_host);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        PerformanceMonitor performanceMonitor = PerformanceMonitor.getInstance(getContext());
        performanceMonitor.getLoadMessageContentTrace().stop();
        performanceMonitor.getRenderHtmlTrace().start();
    }

    /**
     * Takes the position as the body's content height, ends the DOM trace and marks the body
     * visible for the read timer.
     */
    @Override
    public void onItemSelected(int position) {
        if (messageContainer != null) {
            PerformanceMonitor.getInstance(getAppContext()).getDomLoadedTrace().stop();
            messageContainer.setContentHeight(position);
        }
        clickHandler.onVisible();
    }

    /**
     * Reports scroll analytics for the current content height, invalidates the scroll registry for
     * the container, ends the open traces, logs a signature view when the body carries the
     * replaced-signature marker, and logs whether any attachment has an HTML thumbnail.
     */
    @Analytics
    @Override
    public void onItemDeselected(int position) {
        if (messageContainer != null) {
            updateScrollPosition(messageContainer.getContentHeight());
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
            AnalyticsTracker.from(activity).logEvent("MessageView_Event", params);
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
            AnalyticsTracker.from(activity).logEvent("FinesURLIdSig_View", params);
        }
    }

    /**
     * Looks for the marker "mail-app-replaced-attr-sig" in the formatted body.
     */
    private boolean hasReplacedSignature() {
        MailMessageContent mailContent = getMailContent();
        return mailContent != null && mailContent.getFormattedBodyHtml().contains("mail-app-replaced-attr-sig");
    }

    /**
     * True when any attachment has non-empty thumbnail HTML.
     */
    @Keep
    private boolean hasHtmlThumbnail() {
        MailMessageContent mailContent = getMailContent();
        if (mailContent != null) {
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
        LOG.d("onSubmitClick");
        submit();
    }


    /**
     * Maximum scroll is the body height plus banner container, header and footer heights less the
     * visible container height, floored at 0. Example: body 2000, banners 500, header 800, footer
     * 300 and container 1500 give 2100. Skipped without an analytics listener or a positive
     * height.
     */
    private void updateScrollPosition(int scrolledY) {
        if (analyticsListener != null && scrolledY > 0) {
            if (adapter != null && adapter.getItemCount() > 0 && contentView.getMeasuredHeight() == 0) {
                View scrollView = (View) contentView.getParent();
                // An unmeasured header with attachments is measured first; Integer.MAX_VALUE >> 1
                // is the largest size a MeasureSpec's 30-bit size field holds.
                contentView.measure(
                        View.MeasureSpec.makeMeasureSpec(scrollView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, View.MeasureSpec.AT_MOST)
                );
            }

            int footerHeight = footerController.onRefresh().getHeight();
            int maxScroll = Math.max(
                    0,
                    scrolledY + bannerContainer.getHeight() +
                            contentView.getMeasuredHeight() + footerHeight - messageContainer.getHeight()
            );
            sendScrollEvents(messageContainer.getScrollContainerY(), maxScroll);
        } else {
            LOG.d("mAnalyticsEventListener is null object or MessageContainer height less zero");
        }
    }

    public void setAnalyticsEventListener(AnalyticsEventListener mAnalyticsEventListener) {
        analyticsListener = mAnalyticsEventListener;
    }

    /**
     * The middle of the smart reply item within the footer: top 400 and height 120 give 460.
     */
    private int getSmartReplyOffset() {
        return footerController.getItemTop(FooterSections.SMART_REPLY)
                + (footerController.getItemHeight(FooterSections.SMART_REPLY) / 2);
    }

    /**
     * Both events test their own thresholds; see ScrollAnalyticEvent.
     */
    private void sendScrollEvents(int scrollY, int maxScroll) {
        ScrollAnalyticEvent.MESSAGE_VIEW_SCROLL.sendEventIfNeeded(scrollY, maxScroll, this);
        ScrollAnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.sendEventIfNeeded(scrollY, maxScroll, this);
    }

    /**
     * Mixed content is allowed or blocked by configuration, the user agent comes from the
     * preference host provider, console messages are logged, and the context menu registration
     * sends long presses to onCreateContextMenu.
     */
    private void setupWebView() {
        configureWebView(webView);
        boolean isWebViewMixedSourcesEnabled = getConfiguration().isWebViewMixedSourcesEnabled();
        int mixedContentMode = isWebViewMixedSourcesEnabled ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        webView.getSettings().setMixedContentMode(mixedContentMode);
        PreferenceHostProvider preferenceHostProvider = new PreferenceHostProvider(getActivity().getApplicationContext(), "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        webView.getSettings().setUserAgentString(preferenceHostProvider.getUserAgent());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                LOG.d("Console message: " + message.message());
                return super.onConsoleMessage(message);
            }
        });
        registerForContextMenu(webView);
    }

    /**
     * Lets the image presenter restore images only for content with images or inline attachments.
     */
    private void loadImagesIfNeeded() {
        if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches())) {
            attachLoader.canRestore();
        }
    }

    private HeaderInfo createHeaderInfo(MailMessageContent messageContent) {
        return HeaderInfoBuilder.createFromContent(messageContent, headerInfo);
    }

    /**
     * Setting the state also enables the button, which setActionsEnabled may have disabled.
     */
    void setFlagged(boolean flagged) {
        favoriteButton.setChecked(flagged);
        favoriteButton.setEnabled(true);
    }

    /**
     * Subject, toggle enablement (only for headers comparable with a mail message), flag and read
     * states, date with long-press copy, the sender block and the details toggle; To and Cc are
     * bound only once the hidden block exists.
     */
    private void bindHeader(HeaderInfo info, boolean isActive) {
        setSubjectText(info.getSubject());
        setActionsEnabled(info.isComparableWithMailMessage());
        setFlagged(info.isFlagged());
        setCheckedState(info.isNew());

        String formatted = TimeFormatter.getInstance().formatTime(info.getTime(), getActivity().getApplicationContext());
        dateView.setText(formatted);
        dateView.setOnLongClickListener(new CopyToClipboardListener(R.string.clipboard_label_date, formatted));

        bindFromAddress(info, isActive);
        setupDetailsToggle();
        if (hiddenBlock != null) {
            bindAddressBlocks();
        }
    }

    /**
     * Re-runs the address binding after a contact or mute change, from the content when loaded,
     * else from the header.
     */
    private void rebindHeader() {
        bindFromAddress(messageContent != null ? createHeaderInfo(messageContent) : headerInfo, false);
        if (hiddenBlock != null) {
            bindAddressBlocks();
        }
    }

    /**
     * An empty subject shows the empty-subject string; senderView is the subject view, so the long
     * press copies the subject.
     */
    private void setSubjectText(String subject) {
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        senderView.setText(subject);
        senderView.setOnLongClickListener(new CopyToClipboardListener(R.string.clipboard_label_subject, subject));
    }

    /**
     * The commands panel with the details toggle becomes the sender block's second header view.
     */
    protected void bindFromAddress(HeaderInfo info, boolean isActive) {
        findFromBlock();
        bindAddressFieldWithViews(LetterViewType.FROM, info.getFrom(), R.string.mailbox_from, commandsPanel, null);
    }

    /**
     * The address blocks are looked up in bannerContainer, which is the header view.
     */
    protected void findFromBlock() {
        fromLetterView = (LetterView) bannerContainer.findViewById(R.id.from_addr_block);
    }

    protected void findToBlock() {
        toLetterView = (LetterView) bannerContainer.findViewById(R.id.to_addr_block);
    }

    protected void findCcBlock() {
        ccLetterView = (LetterView) bannerContainer.findViewById(R.id.cc_addr_block);
    }

    protected void findCcDivider() {
        ccDivider = bannerContainer.findViewById(R.id.cc_addr_block_top_divider);
    }

    /**
     * The To divider is stored in bottomPanel.
     */
    protected void findToDivider() {
        bottomPanel = bannerContainer.findViewById(R.id.to_addr_block_top_divider);
    }

    protected void bindAddressField(LetterViewType type, String from, int msgFieldId) {
        bindAddressFieldWithViews(type, from, msgFieldId, null, null);
    }

    /**
     * Adds the field label and the second header view (idView, else an empty View). An empty field
     * clears the block and either shows sentFromView or hides it; otherwise LoadAddressesEvent
     * resolves the addresses, and its callback updates the mute state and fills the bubbles.
     */
    protected void bindAddressFieldWithViews(LetterViewType type, String from, int msgFieldId, View idView, View sentFromView) {
        LetterView letterViewBlock = type.getView(this);
        View labelView = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) labelView.findViewById(R.id.label)).setText(msgFieldId);
        letterViewBlock.setHeaderViews(labelView, (idView != null) ? idView : new View(getActivity()));
        letterViewBlock.setVisibility(View.VISIBLE);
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

    /**
     * Only the From field counts, and only its first address, so the list must not be empty; a
     * change re-prepares the menu.
     */
    protected void updateMuteState(LetterViewType type, List<AddressViewModel> addresses) {
        if (type == LetterViewType.FROM) {
            final boolean newMute = addresses.get(0).isMuted();
            if (isPrimaryFragment != newMute) {
                this.isPrimaryFragment = newMute;
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Replaces the block's addresses with one bubble per address.
     */
    protected void fillAddresses(LetterViewType type, List<AddressViewModel> addresses) {
        LetterView letterViewBlock = type.getView(this);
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
            // The first check inflates the hidden block into the header, binds To and Cc and
            // creates its animator. When the animation does not start, the toggle is set back,
            // which calls this listener again with the opposite value; when it starts, the toggle
            // is resized to its new label.
            hiddenBlockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (hiddenBlock == null) {
                        LayoutInflater.from(getContext())
                                .inflate(getHiddenBlockLayoutRes(), bannerLayout, true);
                        hiddenBlock = bannerLayout.findViewById(R.id.hidden_block);
                        bindAddressBlocks();
                        expandCollapseAnimator = new ExpandCollapseAnimator(hiddenBlock);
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
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    /**
     * Needs content; each divider is hidden when its field is empty.
     */
    protected void bindAddressBlocks() {
        if (messageContent != null) {
            findToBlock();
            bindAddressField(LetterViewType.TO, messageContent.getTo(), R.string.mailbox_to);
            findCcBlock();
            bindAddressField(LetterViewType.CC, messageContent.getCC(), R.string.mailbox_cc);
            findCcDivider();
            ccDivider.setVisibility(TextUtils.isEmpty(messageContent.getCC()) ? View.GONE : View.VISIBLE);
            findToDivider();
            bottomPanel.setVisibility(TextUtils.isEmpty(messageContent.getTo()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Changes only when the wanted visibility differs from the current one, returning whether the
     * animator started; in every other case false.
     */
    protected boolean toggleHiddenBlock(boolean show) {
        webView.invalidate();
        boolean isCurrentlyVisible = hiddenBlock.getVisibility() == View.VISIBLE;
        if (isCurrentlyVisible && !show) {
            return expandCollapseAnimator.collapse();
        } else if (!isCurrentlyVisible && show) {
            return expandCollapseAnimator.expand();
        }
        return false;
    }

    /**
     * The notice goes in at index 0, above the rest of the header; LinkMovementMethod is needed
     * for the clickable span to receive taps.
     */
    private void addUnverifiedWarning() {
        ViewGroup notice = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.notice_header, bannerContainer, false);
        TextView warningMsg = (TextView) notice.findViewById(R.id.warning_message);
        warningMsg.setMovementMethod(LinkMovementMethod.getInstance());
        warningMsg.setText(buildUnverifiedWarningText(), TextView.BufferType.SPANNABLE);
        bannerContainer.addView(notice, 0);
    }

    /**
     * Without a configured URL only the warning shows; otherwise two spaces and a coloured
     * clickable "read more" follow it.
     */
    private CharSequence buildUnverifiedWarningText() {
        final String warningMessage = getString(R.string.unverified_sender_warning);
        if (TextUtils.isEmpty(getConfiguration().getDkimMoreUrl())) {
            return warningMessage;
        }
        final String readMore = getString(R.string.read_more);
        final Spannable readMoreSpannable = new SpannableString(readMore);
        readMoreSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dkim_hyperlink)), 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        readMoreSpannable.setSpan(dkimMoreSpan, 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(warningMessage, "  ", readMoreSpannable);
    }

    @Nullable
    private BannersContent secondBannersContent;
    private View adContainer;
    private boolean hasFooter;
    private ContentHolder contentHolder;
    private Callbacks callbacks = new Callbacks();
    private boolean contentShown = false;
    private RecyclerView.ItemDecoration attachDecoration;

    private View.OnClickListener imagesOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestMessage(false);
        }
    };

    /**
     * Given to the attachments adapter for money items; the clicked item must be a
     * MailAttacheMoney.
     */
    private ru.pelraro.fragments.adapter.AttachAdapter.ItemListener moneyClickListener = new ru.pelraro.fragments.adapter.AttachAdapter.ItemListener() {
        @Override
        public void onItemClick(int position) {
            MailAttacheMoney money = ActivityLocator.checkedCastTo(adapter.getItem(position), MailAttacheMoney.class);
            showCancelTransactionDialog(money);
        }
    };

    /**
     * Copies the attachment lists and the sender from the content, then shows the strip when there
     * is any attachment or money item. Items go plain, links, cloud, cloud stock, then money view
     * models. The label counts money too: two files, one link and one money item make a count of 4
     * with three listed attachments.
     */
    private void updateAttachments() {
        attachCount = messageContent.getAttachCount();
        attachments = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
        attachLinks = messageContent.getAttachLinksList();
        cloudAttachments = messageContent.getAttachmentsCloud();
        cloudStockAttachments = messageContent.getAttachmentsCloudStock();
        attachMoney = messageContent.getAttachMoney();
        // accountEmail is the sender address, used for saving and muting.
        accountEmail = messageContent.getFrom();
        logAttachmentState();
        if (hasAttachments()) {
            attachRecycler.setVisibility(View.VISIBLE);
            // The decoration added by an earlier run is removed first, so one recycler keeps a
            // single decoration.
            attachRecycler.setItemAnimator(new AttachItemAnimator());
            if (attachDecoration != null) {
                attachRecycler.removeItemDecoration(attachDecoration);
            }
            attachDecoration = new ru.pelraro.fragments.adapter.AttachItemDecoration(getActivity());
            attachRecycler.addItemDecoration(attachDecoration);
            List<AttachInformation> attaches = new ArrayList<AttachInformation>();
            attaches.addAll(attachments);
            if (!attachLinks.isEmpty()) {
                attaches.addAll(attachLinks);
                // Links without a file id are loaded now; see hasAttachFileId.
                if (!hasAttachFileId()) {
                    loadAttachLinks();
                }
            }
            // Money attachments refresh only once per fragment; see shouldRefreshMoney.
            if (shouldRefreshMoney()) {
                refreshMoneyAttaches();
            }
            attaches.addAll(cloudAttachments);
            attaches.addAll(cloudStockAttachments);
            List<AttachItem> allItems = new ArrayList<AttachItem>();
            allItems.addAll(attaches);
            allItems.addAll(MoneyToViewModelConverter.convert(attachMoney));
            // A new adapter each time; updateAttachmentsAdapter later only replaces its items.
            adapter = new ru.pelraro.fragments.adapter.AttachmentsAdapter(getActivity(), allItems, getHeaderInfo2().getAccountName(), this, moneyClickListener);
            attachRecycler.setAdapter(adapter);
            contentView.setVisibility(View.VISIBLE);
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), attaches.size() + attachMoney.size(), attaches));
        } else {
            attachRecycler.setVisibility(View.GONE);
        }
    }

    private boolean shouldRefreshMoney() {
        return !attachMoney.isEmpty() && !isSendable;
    }

    private void refreshMoneyAttaches() {
        isSendable = true;
        dataManager.refreshMoneyAttaches(messageContent.getId(), messageContent.getFrom());
    }

    private boolean hasAttachments() {
        return attachCount > 0 || !attachMoney.isEmpty();
    }

    /**
     * Only builds the debug log line; nothing else depends on it.
     */
    private void logAttachmentState() {
        StringBuilder logMessage = new StringBuilder("setAttachments: ");
        logMessage.append("mAttachCount = ").append(attachCount);
        if (attachments != null) {
            logMessage.append("mAttachments.size() = ").append(attachments.size());
        } else {
            logMessage.append("mAttachments = null");
        }
        logMessage.append("; ");
        if (attachLinks != null) {
            logMessage.append("mAttachLink.size() = ").append(attachLinks.size());
        } else {
            logMessage.append("mAttachLink = null");
        }
        logMessage.append("; ");
        if (cloudAttachments != null) {
            logMessage.append("mAttachsCloud.size() = ").append(cloudAttachments.size());
        } else {
            logMessage.append("mAttachsCloud = null");
        }

        if (cloudStockAttachments != null) {
            logMessage.append("mAttachCloudStock.size() = ").append(cloudStockAttachments.size());
        } else {
            logMessage.append("mAttachCloudStock = null");
        }
        logMessage.append("; ");
        logMessage.append("mFrom = ").append(accountEmail).append(";");
        LOG.d(logMessage.toString());
    }

    // Links count as resolved when the first one already carries a file id.
    private boolean hasAttachFileId() {
        Iterator<AttachLink> iterator = attachLinks.iterator();
        return iterator.hasNext() && (iterator.next().getFileId() != null);
    }

    /**
     * Loads only when the content has a link group id; the event's callback replaces the links and
     * rebuilds the adapter items.
     */
    private void loadAttachLinks() {
        if (messageContent.getAttachLinkGroupId() != null) {
            runAccessEvent(new LoadAttachLinksEvent(this));
        }
    }

    /**
     * GetMessageEvent reports the load start here.
     */
    @Override
    public void onMessageLoadStarted() {
        applyState(State.LOADING_CONTENT);
    }

    /**
     * Stores the content and both banner sets before LOADED_CONTENT_OK reads them.
     */
    @Override
    public void showMailContent(MailMessageContent messageContent, @Nullable BannersContent banners, @Nullable BannersContent secondBannersContent) {
        this.messageContent = messageContent;
        this.banners = banners;
        this.secondBannersContent = secondBannersContent;
        applyState(State.LOADED_CONTENT_OK);
    }

    /**
     * The flag from GetMessageEvent's error is whether a retry is possible; it is stored in
     * hasFooter, which LOAD_ERROR passes to showMessageView.
     */
    @Override
    public void setLoading(boolean visibility) {
        hasFooter = visibility;
        applyState(State.LOAD_ERROR);
    }

    @Override
    public void onFolderAccessDenied() {
        applyState(State.ACCESS_DENIED);
    }

    @Override
    public void onHeaderInfoUpdated(HeaderInfo headerInfo) {
        // A body shown under the thread's header marked only the thread, as did the taps made there: the letter's
        // own row takes, once bound, the read mark (an opened letter is read) and the toggles changed; an untouched flag shows the row's.
        boolean markedThread = isThreadEditing() && messageContent != null && isActiveFragment() && checkableImage != null && favoriteButton != null;
        boolean shownNew = markedThread && checkableImage.isChecked(), shownFlagged = markedThread && favoriteButton.isChecked();
        HeaderInfo threadHeader = this.headerInfo;
        this.headerInfo = headerInfo;
        refreshContactState();
        if (checkableImage != null && favoriteButton != null) {
            setActionsEnabled(this.headerInfo.isComparableWithMailMessage());
            setCheckedState(this.headerInfo.isNew());
            setFlagged(this.headerInfo.isFlagged());
            // Example: thread header new, toggle already shown read, letter row new: the read
            // state is toggled, which marks the letter read. A shown new under a new thread header
            // is not carried, since the thread header itself showed it.
            if (markedThread && (!shownNew || !threadHeader.isNew()) && shownNew != this.headerInfo.isNew()) {
                toggleRead();
            }
            // Example: thread not flagged, flag shown set by a tap, letter not flagged: toggleFlag
            // sends FLAG_SET for the letter.
            if (markedThread && shownFlagged != threadHeader.isFlagged() && shownFlagged != this.headerInfo.isFlagged()) {
                toggleFlag();
            }
        }
        // A visible category plate is rebound for the new header.
        if (isChangeCategoryDialogVisible()) {
            notifyChanged();
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Blocks network images in the web view and reports that the show-images button became
     * visible.
     */
    @Override
    @Analytics
    public void onImagesBlocked() {
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setBlockNetworkImage(true);
        }
        // A detached fragment gets an AnalyticsAware, and the instanceof check below then skips
        // logging instead of using a missing activity.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // The pair is (mailLoaded, policy text): once the body has loaded the evaluator is flagged
        // and the event is skipped; the policy text is the reported value.
        AnalyticsFlagEvaluator evaluator = new AnalyticsFlagEvaluator(getAdsPair());
        map.put("preference_state", String.valueOf(evaluator.evaluateValue("")));
        boolean disabled = evaluator.isFlagged();
        if (!(activity instanceof AnalyticsAware) && !disabled) {
            AnalyticsTracker.from(activity).logEvent("Show_Images_Btn_Visible_Event", map);
        }
    }

    @Override
    public void onImagesUnblocked() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    /**
     * Only with loaded content; the scripts are appended directly instead of through the data
     * manager.
     */
    @Override
    public void reloadBody() {
        if (state == State.LOADED_CONTENT_OK || state == State.RENDERED) {
            String html = MessageRenderJsBridge.appendScripts(getAppContext(), messageContent.getFormattedBodyHtml());
            loadHtmlBody(html);
        }
    }

    /**
     * All four must hold: not a thread edit, feature supported, content categories containing
     * NEWS_LETTER, and a non-system folder.
     */
    public boolean canUnsubscribe() {
        boolean isHeaderReady = !isThreadEditing();
        boolean featureSupported = dataManager.isFeatureSupported(MailFeature.UNSUBSCRIBE_MAIL, getContext());
        boolean msgContentGood = getMailContent() != null && getMailContent().getCategoriesMeta().contains(MailItemTransactionCategory.NEWS_LETTER.toString());
        boolean isUnsubscribeFromFolder = isNotSystemFolder();
        LOG.d("canUnsubscribe : isHeaderReady = " + isHeaderReady
                + " featureSupported = " + featureSupported
                + " msgContentGood = " + msgContentGood + "getMailMessageContent() != null == " + getMailContent()
                + " isUnsubscribeFromFolder = " + isUnsubscribeFromFolder);
        return isHeaderReady && featureSupported && msgContentGood && isUnsubscribeFromFolder;
    }

    /**
     * FAIL_ONLY warns only on FAIL; NOT_PASS warns on any known result other than PASS; a null
     * result or any other setting never warns. Example: NOT_PASS with no DKIM result gives false.
     */
    private boolean hasDkimWarning() {
        if (messageContent == null) {
            return false;
        }
        final Configuration.DKIMWarning dkimWarning = getConfiguration().getDkimWarning();
        boolean failOnly = dkimWarning == Configuration.DKIMWarning.FAIL_ONLY && messageContent.getDkim() == MailMessageContent.Dkim.FAIL;
        boolean notPass = dkimWarning == Configuration.DKIMWarning.NOT_PASS && messageContent.getDkim() != null && messageContent.getDkim() != MailMessageContent.Dkim.PASS;
        return failOnly || notPass;
    }

    /**
     * adsLoading holds the result of CheckEmailInSystemContactsEvent's address-book check, and
     * onContactAdded sets it back to false.
     */
    public boolean canAddContact() {
        return isAddContactFooterShown() && adsLoading && getMetaContact() != null && hasContactApp();
    }

    private boolean isAddContactFooterShown() {
        if (BaseSettingsActivity.isAddContactFooterForced(getActivity())) {
            return true;
        }
        return getConfiguration().isAddContactFooterEnabled();
    }

    private Configuration getConfiguration() {
        return Locator.from(getContext()).locate(ConfigurationRepository.class).getConfiguration();
    }

    /**
     * True when some activity resolves an insert-or-edit contact intent.
     */
    private boolean hasContactApp() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        return ActivityResolver.from(getActivity()).resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).withDefault(null).call() != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // addContact runs only on a result for READ_CONTACTS, and it checks that permission again
        // itself, so a denied request does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Arrays.asList(permissions).contains(android.Manifest.permission.READ_CONTACTS)) {
            addContact();
        }
    }

    /**
     * Adds the contact when READ_CONTACTS is granted, else requests it; the permission result
     * comes back to onRequestPermissionsResult.
     */
    @Analytics
    public void onAddContactClick() {
        if (Permission.READ_CONTACTS.isGranted(getActivity())) {
            addContact();
        } else {
            newMailHelper.requestPermission(Permission.READ_CONTACTS);
        }
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("AddClick"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).logEvent("AddContact_Dialogue_Action", map);
        }
    }

    /**
     * Clearing adsLoading makes canAddContact false, so the footer leaves the add-contact state.
     */
    @Analytics
    private void onContactAdded() {
        adsLoading = false;
        refreshContactState();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("AddSuccess"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).logEvent("AddContact_Dialogue_Action", map);
        }
    }

    /**
     * Needs the contact meta and READ_CONTACTS; name and phone are added only when non-empty.
     * ADD_CONTACT results: OK runs onContactAdded, cancelled re-checks the address book.
     */
    private void addContact() {
        MetaContact metaContact = getMetaContact();
        if (metaContact != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, metaContact.getEmail());
            if (!TextUtils.isEmpty(metaContact.getName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, metaContact.getName());
            }
            if (!TextUtils.isEmpty(metaContact.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, metaContact.getPhone());
            }
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startForResult(intent, RequestCode.ADD_CONTACT);
        }
    }

    /**
     * Parsed once and cached; an empty meta leaves it null, so later calls try again.
     */
    @Nullable
    private MetaContact getMetaContact() {
        MailMessageContent mailContent = getMailContent();
        if (metaContact == null && mailContent != null) {
            final String contactMeta = mailContent.getContactMeta();
            if (!TextUtils.isEmpty(contactMeta)) {
                metaContact = MetaContact.parse(contactMeta);
            }
        }
        return metaContact;
    }

    /**
     * Requests a sync of the MSG_BODY tracker for the banner's provider, then logs the click.
     */
    @Analytics
    private void trackBannerClick(BannersAdapter.AdBannerHolder holder) {
        trackAdsRequest(holder, Advertising.Location.MSG_BODY);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).logEvent("ads_readmsg_Action", map);
        }
    }

    private void trackAdsRequest(BannersAdapter.AdBannerHolder holder, Advertising.Location location) {
        dataManager.getAdsManager().tracker(location)
                .trackAdsModels(holder.getBanner().getCurrentProvider())
                .open().requestSync();
    }

    @Override
    public boolean isActive() {
        return isActiveFragment();
    }

    private void setAttachLinks(Collection<AttachLink> attachLinks) {
        this.attachLinks = attachLinks;
    }

    private void setAttachMoney(Collection<AttachMoney> attachMoney) {
        this.attachMoney = attachMoney;
    }

    /**
     * Same order as updateAttachments, on the adapter it created; money items are converted again.
     */
    private void updateAttachmentsAdapter() {
        List<AttachItem> attaches = new ArrayList<AttachItem>();
        attaches.addAll(attachments);
        attaches.addAll(attachLinks);
        attaches.addAll(cloudAttachments);
        attaches.addAll(cloudStockAttachments);
        attaches.addAll(MoneyToViewModelConverter.convert(attachMoney));
        adapter.setItems(attaches);
    }

    /**
     * The message body (the web view) and the extra block above it (notices and plates); both
     * are hidden when there is nothing to show.
     */
    private View bodyContainerView;
    private View extraContainerView;
    private MailWebViewClient<MailViewFragment> mailWebViewClient;

    /**
     * Gives the web view a client for this message: it serves the inline (cid:) attachments of the
     * provider and routes the links. The client of an earlier message is released.
     */
    @SuppressWarnings("unchecked")
    private void bindMessageContent(MailWebView view, MailMessageContent content, final AttachesController.AttachProvider provider) {
        // Releases the client of the earlier message before replacing it.
        if (mailWebViewClient != null) {
            mailWebViewClient.release();
        }
        mailWebViewClient = ActionsFactory.from(getAppContext()).get(this, content, new MailWebViewClient.AttachProvider() {
            @Override
            public Collection<Attach> getAttaches() {
                return provider.getAttaches();
            }
        });
        view.setWebViewClient(mailWebViewClient);
    }

    private void onAdsParametersLoaded(AdvertisingParameters parameters, AdvertisingBanner banner) {
        showDfpBanner(parameters, banner);
    }

    /**
     * The message and its account, for the scroll analytics.
     */
    private Map<String, String> getMailIdParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("message_id", String.valueOf(getMailMessageId()));
        params.put("account", String.valueOf(getAccount()));
        return params;
    }

    /**
     * The attachment to save is chosen; the folder is picked next in the file browser.
     */
    private void clearAttachSelection() {
        openFileBrowser();
    }

    /**
     * Everything but the progress view is hidden while loading.
     */
    private void showEmptyState() {
        attachCounterView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        attachmentsView.setVisibility(View.GONE);
        extraContainerView.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.GONE);
        bodyContainerView.setVisibility(View.GONE);
    }

    /**
     * Does nothing once the web view is gone; the counter shows only when there is an attachment
     * or money item.
     */
    void showContent() {
        if (webView != null) {
            errorView.setVisibility(View.GONE);
            // The notices and plates over the message (unverified sender, category, receipt, cart).
            extraContainerView.setVisibility(View.VISIBLE);
            if (hasAttachments()) {
                attachCounterView.setVisibility(View.VISIBLE);
            } else {
                attachCounterView.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads through GetMessageEvent; showImages is passed as its showPasswordDialog flag.
     */
    protected void requestMessage(boolean showImages) {
        runAccessEvent(new GetMessageEvent(this, headerInfo, showImages));
    }

    /**
     * Only while added; the item at the position is treated as AttachInformation.
     */
    @Override
    public void onAttachClick(int position) {
        if (isAdded()) {
            AttachInformation info = (AttachInformation) adapter.getItem(position);
            showAttachment(info, position);
        }
    }

    /**
     * Opens the gallery when the account's attachments directory has room, else shows the storage
     * dialog.
     */
    public void showAttachment(AttachInformation info, int position) {
        if (hasEnoughSpace(headerInfo.getAccountName(), info, getAppContext())) {
            openAttachGallery(info, position);
        } else {
            showSdCardNotReadyDialog();
        }
    }

    @Override
    public void onAttachLongClick(int position) {
        if (isAdded()) {
            final AttachInformation info = (AttachInformation) adapter.getItem(position);
            runAccessEvent(new ShowAttachDialogEvent(this, info));
        }
    }

    /**
     * Linear search of the adapter's plain attachments by part id; null when nothing matches or
     * there are no items.
     */
    @Nullable
    public Attach findAttachByPartId(String filename) {
        final List<AttachItem> items = adapter.getItems();
        if (items != null) {
            LOG.d("Receipt view attachments size: " + items.size());
            for (int i = 0; i < items.size(); i++) {
                AttachItem item = items.get(i);
                if (item instanceof Attach && ((Attach) item).getPartId().equals(filename)) {
                    return (Attach) item;
                }
            }
        }
        return null;
    }

    private class BodyBannerTracker extends BannerScrollListener {

        BodyBannerTracker(Context context, Advertising.Location location, ProviderBannerAdapter listener) {
            super(context, location, listener);
        }

        // Keeps the banner bounds within the visible height of the message container.
        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            int height = messageContainer.getHeight();
            rect.set(bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), height)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), height)));
        }
    }

    /**
     * Refreshes the link attachments of the owner's content; success replaces them and rebuilds
     * the adapter items, an error leaves them.
     */
    private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, DataManager.RefreshAttachLinksListener> {

        protected LoadAttachLinksEvent(MailViewFragment delegate) {
            super(delegate);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().refreshAttachLinks(accessCallBackHolder, getOwnerOrThrow().getMailContent(), this);
        }

        @NonNull
        @Override
        protected DataManager.RefreshAttachLinksListener getCallHandler(@NonNull final MailViewFragment fragment) {
            return new DataManager.RefreshAttachLinksListener() {
                @Override
                public void onSuccess(List<AttachLink> content) {
                    fragment.setAttachLinks(content);
                    fragment.updateAttachmentsAdapter();
                }

                @Override
                public void onError() {
                }
            };
        }
    }

    private ImageLoaderController imageLoader;
    private LoaderFactory loaderFactory;
    private boolean viewCreated;
    private BannerTracker bannerTracker = new BannerTracker();

    /**
     * Applies one mark operation through an editor from the factory, with this event as the
     * complete listener; the result handler ignores completion, and onCancelled returns false.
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
            mFactory.edit(getDataManagerOrThrow()).withCompleteListener(this).withAccessCallBack(holder).mark(mMarkMethod);
        }

        @Override
        @NonNull
        protected DataManager.OnCompleteListener getCallHandler(@NonNull MailboxBaseFragment fragment) {
            return new EmptyCompleteListener();
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    protected View getBottomPanel() {
        return bottomPanel;
    }

    protected LetterView getFirstLetterView() {
        return fromLetterView;
    }

    protected LetterView getSecondLetterView() {
        return toLetterView;
    }

    protected LetterView getThirdLetterView() {
        return ccLetterView;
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
    private class MailBannerVisibilityTracker extends BannerScrollListener {

        MailBannerVisibilityTracker(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder banner, RectF rect) {
            int contentHeight = messageContainer.getHeight();

            rect.left = bannerContainer.getLeft();
            rect.right = bannerContainer.getRight();
            rect.top = Math.max(0, Math.min(bannerContainer.getBottom() - banner.itemView.getHeight(), contentHeight));
            rect.bottom = Math.max(0, Math.min(bannerContainer.getBottom(), contentHeight));
        }
    }

    /**
     * Holds one save target until the file browser returns a folder through SAVE_ATTACHMENT; the
     * latest target wins, and without one dispatchSave does nothing.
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
            if (target != null) target.accept(directory);
        }
    }

    /**
     * Sends the attachment, its position, the message, account, folder, sender and count, and the
     * strip's visible range (the layout manager gives -1 when nothing is visible) to the gallery
     * with no transition. Its cancelled result with "mail_deleted" closes this screen.
     */
    private void openAttachGallery(AttachInformation attachInformation, int position) {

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
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startForResult(intent, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private AttachPagerAdapter.AttachHolder createAttachHolder(int position, AttachInformation attachInformation) {
        AttachmentGalleryActivity.PreviewInfo previewInfo = findPreviewInfo(attachInformation, position);
        return new AttachPagerAdapter.AttachHolder(attachInformation, previewInfo, true);
    }

    /**
     * A preview is given only when a bound holder at the position still shows this attachment;
     * else null.
     */
    private AttachmentGalleryActivity.PreviewInfo findPreviewInfo(AttachInformation attachInformation, int position) {
        RecyclerView.ViewHolder recyclerVewHolder = attachRecycler.findViewHolderForPosition(position);
        View root = recyclerVewHolder == null ? null : recyclerVewHolder.itemView;
        return root != null && AttachViewHelper.isShowingAttach(root, attachInformation) ? createPreviewInfo(root) : null;

    }

    /**
     * Window position and size of the thumbnail, and the part of it that is visible; a thumbnail
     * half scrolled off the left has a rect left above 0.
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
     * path is the account name passed to getAttachmentsDirectory. A missing directory is created;
     * a null or uncreatable one gives false. The file must be strictly smaller than the free
     * space: 10 MB into exactly 10 MB free gives false.
     */
    public static boolean hasEnoughSpace(String path, AttachInformation attachInformation, Context context) {
        AttachStorageManager manager = AttachStorageManager.from(context);
        File dir = manager.getAttachmentsDirectory(path);
        if(dir != null)
            if (dir.exists() || dir.mkdirs()) {
            long freeSpace = StorageUtils.getFreeSpace(dir);
                return attachInformation.getFileSizeInBytes() < freeSpace;
            }
        return false;
    }

    /**
     * Only a new message: the read toggle clears at once, then UNREAD_UNSET is sent.
     */
    public void markAsRead() {
        if (headerInfo.isNew()) {
            setCheckedState(false);
            runAccessEvent(new MarkMessageEvent(this,
                    MarkOperation.UNREAD_UNSET, createEditorFactory()));
        }
    }

    private void stopBanners() {
        if (bannersAdapter != null)
            bannersAdapter.getOverlay().release();
    }

    // The toggles go by what the screen shows and show the tap at once: under the thread's header no new
    // header comes until the letter's row is stored.
    public void toggleFlag() {
        if (favoriteButton.isChecked()) {
            unflag();
        } else {
            flag();
        }
        setFlagged(!favoriteButton.isChecked());
    }

    /**
     * A checked toggle means new, so it marks read, then flips the toggle locally.
     */
    public void toggleRead() {
        if (checkableImage.isChecked()) {
            markRead();
        } else {
            markUnread();
        }
        setCheckedState(!checkableImage.isChecked());
    }

    /**
     * Sends UNREAD_SET, then "Message_Action" with Action and Thread as dimensions and, in the
     * detailed event, also the message id and account; markRead, unflag and flag follow the same
     * pattern with their own operation and action name.
     */
    @Analytics
    private void markUnread() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, createEditorFactory()));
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
            String attrValue = String.valueOf(getMailMessageId());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.logDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void markRead() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, createEditorFactory()));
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
            String attrValue = String.valueOf(getMailMessageId());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.logDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void unflag() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, createEditorFactory()));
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
            String attrValue = String.valueOf(getMailMessageId());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.logDetailedEvent("Message_Action", attributes);
            }
        }
    }

    @Analytics
    private void flag() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET, createEditorFactory()));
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
            String attrValue = String.valueOf(getMailMessageId());
            attributes.put("message_id", attrValue);
            attrValue = String.valueOf(getAccount());
            attributes.put("account", attrValue);
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker tracker = AnalyticsTracker.from(context);
                tracker.trackEvent("Message_Action", dimensions);
                tracker.logDetailedEvent("Message_Action", attributes);
            }
        }
    }

    /**
     * The avatar is loaded by email address with the name; the mute icon shows only for muted
     * addresses.
     */
    private View createAddressBubble(AddressViewModel address) {
        BubbleView v = (BubbleView) getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        v.setBaselineChildIndex(0);
        v.setOnClickListener(new AddressClickListener(address));
        v.setOnLongClickListener(new AddressLongClickListener(address));

        ((TextView) v.findViewById(R.id.text)).setText(address.getFormattedName());
        v.findViewById(R.id.mute_icon).setVisibility(address.isMuted() ? View.VISIBLE : View.GONE);
        ImageView leftIcon = ((ImageView) v.findViewById(R.id.left_icon));
        ImageLoaderRepository.from(application).getImageRequest(address.getEmail())
                .load(leftIcon, address.getName(), getActivity());

        return v;
    }

    /**
     * Result CONTACT_INFO, whose cancelled case rebinds the header.
     */
    private void openContactInfo(AddressViewModel address) {
        ContactInfoFragment.ContactInfo contactInfo = new ContactInfoFragment.ContactInfo(address.getName(),
                address.getEmail(), address.getRfc822Token(), address.isMuted());
        Intent intent = new Intent(getActivity(), ContactActivity.class);
        intent.putExtra("contactInfo", contactInfo);
        startForResult(intent, RequestCode.CONTACT_INFO);
    }

    private void showBubblePopup(View anchorView, AddressViewModel address) {
        new BubblePopupWindow(getActivity(), address, this).showAsDropDown(anchorView, 0, 0);
    }

    private void setCheckedState(boolean checked) {
        checkableImage.setChecked(checked);
        checkableImage.setEnabled(true);
    }

    /**
     * Padding is animated when the action mode starts and set without animation when it ends.
     */
    @Override
    public void onActionModeStarted() {
        updateHeaderPadding(true);
    }

    @Override
    public void onActionModeFinished() {
        updateHeaderPadding(false);
    }

    /**
     * Needs loaded content; the loader runs the factory set by setPrintAdapter with the subject or
     * the empty-subject string.
     */
    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        String subject = getMailContent().getSubject();
        if (TextUtils.isEmpty(subject)) subject = getString(R.string.mailbox_mailmessage_empty_subject);
        return new FactoryLoader(getAppContext(), loaderFactory, subject);
    }

    /**
     * Destroys the loader first so it does not deliver again, then shows the message as an error
     * snackbar.
     */
    public void showLoadResult(Loader<String> loader, String message) {
        getLoaderManager().destroyLoader(loader.getId());
        SnackbarFactory.from(getContext()).builder().error().message(message).show();
    }

    /**
     * Resumes the ads, then saves the keys onCreate reads back and the plate states.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        bannerTracker.resumeAds();
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttach);
        outState.putBoolean("menu_visibility", isMenuVisible());
        outState.putParcelable("extra_image_loader_state", attachLoader.saveState());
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

    /**
     * False when content is missing or the fragment hit INITIALIZATION_ERROR.
     */
    public boolean hasContent() {
        return messageContent != null && state != State.INITIALIZATION_ERROR;
    }

    /**
     * Only for the web view. Email targets come first, then web link anchors, then hit types 5 and
     * 8 with a web URL; other targets get no menu. The chosen item returns as CONTEXT_MENU to
     * handleMenuItem.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == webView.getId()) {
            WebViewMenu.Builder builder = new WebViewMenu.Builder();
            String extra = getHitTestExtra();
            int type = getHitTestType();
            if (hasHitTestExtra(extra, type)) {
                addEmailItems(builder, extra, type);
            } else if (isWebUrl(extra, type)) {
                addLinkItems(builder, extra, type);
            } else if (isImageWebUrl(extra, type)) {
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
        return extra != null && type == WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                Patterns.WEB_URL.matcher(extra).matches();
    }

    @Nullable
    private String getHitTestExtra() {
        WebView.HitTestResult hitResult = webView.getHitTestResult();
        return hitResult != null ? hitResult.getExtra() : null;
    }

    /**
     * 0 when there is no hit result.
     */
    @Nullable
    private int getHitTestType() {
        WebView.HitTestResult hitResult = webView.getHitTestResult();
        return hitResult != null ? hitResult.getType() : 0;
    }

    private void showContextMenu(WebViewMenu.Builder builder) {
        ActionListDialog menu = builder.build();
        menu.setTargetWithRequestCode(this, RequestCode.CONTEXT_MENU);
        final String CONTEXT_MENU_FRAGMENT = "CONTEXT_MENU_FRAGMENT";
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
     * Link items first, the URL as title, then the four image items.
     */
    private void addImageItems(WebViewMenu.Builder builder, String header, String extra, int type) {
        addLinkItems(builder, extra, type);
        builder.setTitle(header);
        builder.addItem(R.id.action_image_save, R.string.action_image_save, extra, type);
        builder.addItem(R.id.action_image_save_as, R.string.action_image_save_as, extra, type);
        builder.addItem(R.id.action_image_share, R.string.action_image_share, extra, type);
        builder.addItem(R.id.action_image_open, R.string.action_image_open, extra, type);
    }

    private boolean flagged;
    private StateKeeper stateKeeper = new StateKeeper();
    private boolean handled = false;

    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Loads a body image to the target path; on success the action (none, share or open) builds an
     * intent, and NONE's null intent is ignored by startIntentSafely.
     */
    private static class LoadBodyImageEvent extends LoadImageEvent<MailViewFragment> {

        private static final long serialVersionUID = 858991321681457914L;
        private ActionOnAttach mAction = ActionOnAttach.NONE;

        LoadBodyImageEvent(MailViewFragment object, String attachPath, String targetPath) {
            super(object, object.getHeaderInfo().getAccountName(), attachPath, targetPath);
        }

        void setAction(ActionOnAttach action) {
            mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment getter, String attachPath, File file) {
            AttachIntentFactory chooser = new AttachIntentFactory(getter.getActivity(), "image/*");
            getter.startIntentSafely(mAction.perform(chooser, file));
        }
    }

    /**
     * evaluateValue sets the flag from the pair's first value and returns its second, so isFlagged
     * is only meaningful after it.
     */
    static class AnalyticsFlagEvaluator implements AnalyticsEvaluator {

        private Pair<Boolean, String> evaluatedPair;
        private boolean hasFlag;

        @Override
        public String evaluate(Object o) {
            return evaluateValue((String) o);
        }

        public AnalyticsFlagEvaluator(Pair<Boolean, String> evaluatedPair) {
            this.evaluatedPair = evaluatedPair;
        }

        public String evaluateValue(String originalValue) {
            if (evaluatedPair.first) {
                hasFlag = true;
            }
            return evaluatedPair.second;
        }

        public boolean isFlagged() {
            return hasFlag;
        }
    }

    private static boolean isImageWebUrl(@Nullable String url, int type) {
        return url != null && isSpecialType(type) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * An EMAIL_TYPE hit returns its extra as is; a mailto link returns the URL after "mailto:", so
     * "mailto:x" gives "x"; anything else gives null.
     */
    @Nullable
    private static String extractMailto(String extra, int type) {
        boolean isMail = extra != null && type == WebView.HitTestResult.EMAIL_TYPE;
        if (isMail) {
            return extra;
        }
        if (isMailtoLink(extra, type)) {
            String url = MailWebViewClient.extractMailtoUrl(extra);
            return (url == null) ? null : url.substring("mailto:".length());
        }
        return null;
    }

    /**
     * Handles the context menu choice and returns false for unknown ids. Image save loads into
     * "attach.png" in the attachments directory; the email actions extract the address again from
     * the item's extra and type.
     */
    public boolean handleMenuItem(WebViewMenu.Item item) {
        switch (item.getId()) {
            case R.id.action_image_open: {
                openImage(item.getExtra());
                return true;
            }
            case R.id.action_image_save: {
                AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
                File toSlot = new File(attachStorageManager.getAttachmentsDirectory(), "attach.png");
                runAccessEvent(new LoadBodyImageEvent(this, item.getExtra(), toSlot.getAbsolutePath()));
                return true;
            }
            case R.id.action_image_save_as: {
                saveImageAs(item.getExtra());
                return true;
            }
            case R.id.action_image_share: {
                shareImage(item.getExtra());
                return true;
            }
            case R.id.action_link_open: {
                openLink(item.getExtra());
                return true;
            }
            case R.id.action_link_copy: {
                copyLink(item.getExtra());
                return true;
            }
            case R.id.action_link_share: {
                shareLink(item.getExtra());
                return true;
            }
            case R.id.action_email_send: {
                sendEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
            case R.id.action_email_find: {
                findEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
            case R.id.action_email_copy: {
                copyEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
        }
        return false;
    }

    /**
     * Remembers the image as the save target, then the file browser asks for the folder.
     */
    private void saveImageAs(String src) {
        attachSaver.setBodyImageTarget(src);
        openFileBrowser();
    }

    private void openFileBrowser() {
        runAccessEvent(new OpenFileBrowserEvent(this));
    }

    /**
     * A null intent does nothing; a missing or forbidden activity shows an error snackbar instead
     * of throwing.
     */
    private void startIntentSafely(Intent intent) {
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                SnackbarFactory.from(getContext()).builder()
                        .error()
                        .message(R.string.application_unavailable_to_open_this_file)
                        .show();
            }
        }
    }

    private void openImage(String extra) {
        AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
        File toSlot = new File(attachStorageManager.getAttachmentsDirectory(), "attach.png");
        LoadBodyImageEvent event = new LoadBodyImageEvent(this, extra, toSlot.getAbsolutePath());
        event.setAction(ActionOnAttach.OPEN);
        runAccessEvent(event);
    }

    private void shareImage(String extra) {
        AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
        File toSlot = new File(attachStorageManager.getAttachmentsDirectory(), "attach.png");
        LoadBodyImageEvent event = new LoadBodyImageEvent(this, extra, toSlot.getAbsolutePath());
        event.setAction(ActionOnAttach.SHARE);
        runAccessEvent(event);
    }

    private void copyLink(String link) {
        new CopyToClipboardListener(R.string.clipboard_label_url, link, R.string.copied_to_clipboard_toast_url).copyToClipboard(getActivity());
    }

    private void openLink(String link) {
        CustomTabLauncher.create(link).open(getActivity());
    }

    private void shareLink(String item) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, item);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }


    @Override
    public void copyEmail(String email) {
        new CopyToClipboardListener(R.string.clipboard_label_email, email, R.string.copied_to_clipboard_toast_email).copyToClipboard(getActivity());
    }

    /**
     * Opens the app's own SharingActivity, restricted to this package, with the address in
     * EXTRA_EMAIL.
     */
    @Override
    public void sendEmail(String email) {
        Intent intent = WriteActivity.createIntent(Intent.ACTION_SEND)
                .setClass(getActivity(), SharingActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(getActivity().getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(intent);
    }

    /**
     * Searches mails from this address.
     */
    @Override
    public void findEmail(String email) {
        Intent search = new Intent(getActivity(), SearchActivity.class)
                .putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(email))
                .putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(search);
    }

    @Analytics
    @Override
    public void trackMuteFromMenu(String address, boolean shouldMute) {
        runAccessEvent(new ChangeAddressMuteStateEvent(this, address, shouldMute));
        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("place", String.valueOf("menu"));
        data.put("mute", String.valueOf(shouldMute));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).trackEvent("ContactNotification_Action", data);
        }
    }

    /**
     * An empty address skips the mute change, but the analytics event is still sent.
     */
    @Analytics
    private void trackMuteFromDots(@Nullable String address, boolean shouldMute) {
        if (!TextUtils.isEmpty(address)) {
            runAccessEvent(new ChangeAddressMuteStateEvent(this, address, shouldMute));
        }
        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("place", String.valueOf("dots"));
        data.put("mute", String.valueOf(shouldMute));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).trackEvent("ContactNotification_Action", data);
        }
    }

    /**
     * The dialog gets the editor, undo factory, the current folder and the fixed id 500014, and
     * its request code is MOVE_DIALOG.
     */
    @Analytics
    public void showMoveToFolderDialog() {
        AbstractListDialog dialog = AbstractListDialog.newInstance(R.string.action_move_to_folder, createEditorFactory(), createUndoFabric(), new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory(), headerInfo.getFolderId(), 500014L);
        dialog.setRequestCode(RequestCode.MOVE_DIALOG);
        getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "Move";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.trackEvent("Message_Action", data);
            tracker.logDetailedEvent("Message_Action", details);
        }
    }

    /**
     * Removes, by tag, the action dialogs this screen can leave behind.
     */
    public void removeActionDialogs() {
        removeFragmentByTag("MoveTrash");
        removeFragmentByTag("MoveFromTrash");
        removeFragmentByTag("MarkSpam");
        removeFragmentByTag("MarkNoSpam");
        removeFragmentByTag("MoveCompleteDialog");
        removeFragmentByTag("FOLDER_SELECTION_DIALOG");
        removeFragmentByTag("MarkSpamComplete");
        removeFragmentByTag("tag_selsec_emails_spinner");
        removeFragmentByTag("save_all_attaches_dialog");
    }

    /**
     * Runs the removal at once with executePendingTransactions; does nothing when not added or
     * when the tag is absent.
     */
    private void removeFragmentByTag(String tag) {
        Fragment fragment = isAdded() ? getFragmentManager().findFragmentByTag(tag) : null;
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * In folder 500002 the message is removed from trash; in any other folder it is moved to
     * trash, with the undo built for folder 500002.
     */
    private void deleteOrMoveToTrash() {
        if (headerInfo.getFolderId() != 500002L) {
            moveToTrash();
        } else {
            deleteFromTrash();
        }
    }

    @Analytics
    private void deleteFromTrash() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
        new RemoveFromTrashOperation.Builder()
                .setEditorFactory(createEditorFactory())
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getForFolder(-1L))
                .setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setDialogFactory(dialogFactory)
                .setDialogResultReceiver(getResultDialog())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "Delete";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.trackEvent("Message_Action", data);
            tracker.logDetailedEvent("Message_Action", details);
        }
    }

    @Analytics
    private void moveToTrash() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
        new MoveTrashOperation.Builder()
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getForFolder(500002L))
                .setEditorFactory(createEditorFactory())
                .setDialogResultReceiver(getResultDialog())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setRequestCode(RequestCode.REMOVE_DIALOG)
                .setDialogFactory(dialogFactory)
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MoveToBin";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.trackEvent("Message_Action", data);
            tracker.logDetailedEvent("Message_Action", details);
        }
    }

    /**
     * The dialog checks the sender against the address book and gets an undo for folder 950; its
     * request code is SPAM_DIALOG.
     */
    @Analytics
    private void markAsSpam() {
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(createEditorFactory(), shouldShowRemoveDialog(), new MailsUndoStringProvider(1), createUndoFabric().getForFolder(950L));
        dialog.setRequestCode(RequestCode.SPAM_DIALOG);
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MarkSpam";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.trackEvent("Message_Action", data);
            tracker.logDetailedEvent("Message_Action", details);
        }
    }

    @Analytics
    private void markAsNotSpam() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        new MarkNoSpamOperation.Builder()
                .setDialogResultReceiver(getResultDialog())
                .setEditorFactory(createEditorFactory())
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getNotSpamListener())
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MarkNotSpam";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(context);
            tracker.trackEvent("Message_Action", data);
            tracker.logDetailedEvent("Message_Action", details);
        }
    }

    /**
     * The only loader id used, shared by init, restart and lookup.
     */
    private static final int LOADER_ID_MAIL = 7;
    private MailViewStateHolder viewStateHolder = new MailViewStateHolder();

    private class CategoryPlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MailViewFragment.this.showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    private class HeaderBannerTracker extends BannerScrollListener {
        HeaderBannerTracker(Context context, Advertising.Location location, ProviderBannerAdapter listener) {
            super(context, location, listener);
        }

        // Visible part of the banner container, clipped to the message container height
        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            int height = MailViewFragment.this.messageContainer.getHeight();
            rect.set(MailViewFragment.this.bannerContainer.getLeft(),
                    Math.max(0, Math.min(MailViewFragment.this.bannerContainer.getBottom()
                            - holder.itemView.getHeight(), height)),
                    MailViewFragment.this.bannerContainer.getRight(),
                    Math.max(0, Math.min(MailViewFragment.this.bannerContainer.getBottom(), height)));
        }
    }

    private class FooterBannerTracker extends BannerScrollListener {
        FooterBannerTracker(Context context, Advertising.Location location, ProviderBannerAdapter listener) {
            super(context, location, listener);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            MailViewFragment.this.footerController.computeBounds(holder.itemView, rect);
        }
    }

    /**
     * Starts with the all-attachments action; saveAttachmentsToCloud resets to it and
     * saveAttachToCloud replaces it.
     */
    private class AttachClickHolder {

        private final View.OnClickListener defaultClickListener = new ActionClickListener();

        private View.OnClickListener clickListener = defaultClickListener;

        View.OnClickListener getClickListener() {
            return clickListener;
        }

        void resetClickListener() {
            clickListener = defaultClickListener;
        }

        void setAttachClickListener(Attach attach) {
            clickListener = new AttachClickListener(attach);
        }
    }

    /**
     * Moves the message to folder 500009 through MoveCompleteDialog, with its request code from
     * the ARCHIVE mail action.
     */
    @Analytics
    private void archiveMail() {
        BaseAccessDialog dialog = MoveCompleteDialog.newInstance(500009L, createEditorFactory(),
                new MailsUndoStringProvider(1), createUndoFabric().getForFolder(500009L));
        dialog.setRequestCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));

        getFragmentManager().beginTransaction()
                .add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Archive");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    private Context getAppContext() {
        return application;
    }

    /**
     * Selects the content again from the data manager and prints it with the activity current when
     * the result arrives.
     */
    @Analytics
    private void printMail() {
        dataManager.selectMailContent(getMailMessageId(), new SimpleCallback() {
            @Override
            protected Object getCallHandler() {
                return createListener();
            }

            protected DataManager.SelectMailContentListener createListener() {
                return new DataManager.SelectMailContentListener() {
                    @Override
                    public void onSuccess(MailMessageContent content) {
                        new MailPrinter(application, content).print(getActivity());
                    }
                };
            }
        });
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Print");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    public void unsubscribeFromMail() {
        AbstractAccessDialogFragment dialog = createUnsubscribeDialog(createEditorFactory());
        dialog.setRequestCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));

        getFragmentManager()
                .beginTransaction()
                .add(dialog, "UnsubscribeCompleteDialog")
                .commitAllowingStateLoss();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Unsubscribe");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    /**
     * The remove-after dialog needs both the configuration switch and the REMOVE_AFTER_SPAM
     * feature for this editor's newsletter state; otherwise the plain unsubscribe dialog is used.
     */
    private AbstractAccessDialogFragment createUnsubscribeDialog(EditorFactory editorFactory) {
        if (shouldShowRemoveDialog() && isRemoveAfterSpamSupported(editorFactory)) {
            return DeleteAllConfirmDialog.newInstance(new EditOperationFactory(editorFactory).unsubscribe(),
                    getConfiguration().isRemoveAfterSpamNewslettersOnly(),
                    getConfiguration().isRemoveAfterSpamGrantedByDefault());
        } else {
            return UnsubscribeCompleteDialog.createWithFactory(editorFactory);
        }
    }

    private boolean shouldShowRemoveDialog() {
        return ConfigurationRepository.from(getContext())
                .getConfiguration()
                .shouldShowRemoveDialogFromMailView();
    }

    private boolean isRemoveAfterSpamSupported(EditorFactory editorFactory) {
        return dataManager.isFeatureSupported(MailFeature.REMOVE_AFTER_SPAM, new MailFeature.RemoveAfterSpamParams(getContext(),
                editorFactory.hasNewsletters()));
    }

    /**
     * A thread edit acts on the thread id with the header's folder; anything else acts on the
     * message id.
     */
    private EditorFactory createEditorFactory() {
        if (isThreadEditing()) {
            EditOperationContextImpl editingContext
                    = new EditOperationContextImpl(getFolderIds(), isNewsletter());
            return new EditorFactory.ThreadEditorFactory(new String[]{getThreadId()}, editingContext);
        } else {
            EditOperationContextImpl editingContext
                    = new EditOperationContextImpl(isNewsletter());
            return new EditorFactory.MailsEditorFactory(getMailMessageId(), editingContext);
        }
    }

    /**
     * True for a header not comparable with a mail message that does not hold several messages.
     */
    private boolean isThreadEditing() {
        HeaderInfo info = headerInfo;
        return info != null && !info.isComparableWithMailMessage() && !info.hasMultipleMessages();
    }

    private boolean isExistingDirectory(File attachmentsDirectory) {
        return attachmentsDirectory.exists() && attachmentsDirectory.isDirectory();
    }

    /**
     * Creates the root directory if needed and renders the message into the print client; its
     * onPageFinished creates the print adapter, setPrintAdapter restarts the loader, and
     * onLoadFinished shows the outcome. A directory that still does not exist shows an error
     * snackbar.
     */
    private void exportMailToFile() {
        File attachmentsDirectory = AttachStorageManager.from(getAppContext()).getRootDir();
        if (!isExistingDirectory(attachmentsDirectory)) {
            if (!attachmentsDirectory.mkdir()) {
                LOG.w("Cant create directory " + attachmentsDirectory);
            }
        }

        if (isExistingDirectory(attachmentsDirectory)) {
            dataManager.selectMailContent(getMailMessageId(), new SimpleCallback() {
                @Override
                protected Object getCallHandler() {
                    return createListener();
                }

                protected DataManager.SelectMailContentListener createListener() {
                    return new DataManager.SelectMailContentListener() {
                        @Override
                        public void onSuccess(MailMessageContent mailMessageContent) {
                            new MailPrintRenderer(application, mailMessageContent).render(messageWebStateHolder);
                        }
                    };
                }
            });
        } else {
            String fileString = attachmentsDirectory.getAbsolutePath();
            LOG.e(fileString + " - directory not exist");
            String message = getAppContext().getString(R.string.directory_not_exist, fileString);
            SnackbarFactory.from(getContext()).builder()
                    .error()
                    .message(message)
                    .show();
        }
    }

    private UndoListenerFabric createUndoFabric() {
        return new UndoListenerMailViewFabric();
    }

    private void initMailLoader() {
        getLoaderManager()
                .initLoader(LOADER_ID_MAIL, null, this);
    }

    private void restartMailLoader() {
        getLoaderManager()
                .restartLoader(LOADER_ID_MAIL, null, this);
    }

    /**
     * True when the loader manager still holds a loader with this id.
     */
    private boolean isLoaderActive() {
        return getLoaderManager().getLoader(LOADER_ID_MAIL) != null;
    }

    /**
     * Restarting replaces any earlier print loader with one for the new adapter.
     */
    public void setPrintAdapter(PrintDocumentAdapter adapter) {
        loaderFactory = new PrintDocumentLoader(getActivity(), adapter);
        restartMailLoader();
    }

    public boolean hasMultipleRecipients() {
        return getMailContent() != null && getMailContent().getRecipientsCount() > 1;
    }

    /**
     * False for folders 950, 500002, 500001, -1 and the outbox; canUnsubscribe needs true.
     */
    private boolean isNotSystemFolder() {
        long folderId = headerInfo.getFolderId();
        return folderId != 950L
                && folderId != 500002L
                && folderId != 500001L
                && folderId != -1L
                && !MailBoxFolder.isOutbox(folderId);
    }

    @Keep
    private boolean isThreadEnabled() {
        return SettingsActivity.isThreadsEnabled(getActivity());
    }

    private boolean isSmartReplyShown() {
        return footerController.containsItem(FooterSections.SMART_REPLY);
    }

    /**
     * True when the smart reply is shown and the listener's handled events map the
     * smart-reply-shown event to this message id.
     */
    private boolean isSmartReplyViewed() {
        if (isSmartReplyShown() && analyticsListener != null) {
            Map<String, String> handledAnalyticsEvents = analyticsListener.getHandledAnalyticsEvents();
            String smartReplyShown = AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.getName();
            return handledAnalyticsEvents.containsKey(smartReplyShown)
                    && handledAnalyticsEvents.get(smartReplyShown).equals(headerInfo.getMailMessageId());
        } else {
            return false;
        }
    }

    /**
     * Reports whether the smart reply was viewed, then opens the reply screen with reply_all
     * false.
     */
    @Analytics
    public void reply() {
        reportSmartReplyViewed(isSmartReplyViewed());

        Intent i = WriteActivity.createIntent(getString(R.string.action_reply));
        i.putExtra("reply_all", false);
        i.putExtra("extra_smart_reply_params", (Parcelable) createSmartReplyParams(false));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Reply");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    /**
     * Same as reply with reply_all true and the current folder as previous_folder.
     */
    @Analytics
    public void replyAll() {
        reportSmartReplyViewed(isSmartReplyViewed());

        Intent i = WriteActivity.createIntent(getString(R.string.action_reply));
        i.putExtra("reply_all", true);
        i.putExtra("previous_folder", headerInfo.getFolderId());
        i.putExtra("extra_smart_reply_params", (Parcelable) createSmartReplyParams(false));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("replyAll");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    private void reportSmartReplyViewed(boolean beenViewed) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("beenViewed", String.valueOf(beenViewed));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("ReplyWithoutSmartReply_Action", params);
        }
    }

    @Analytics
    public void forward() {
        Intent i = WriteActivity.createIntent(getString(R.string.action_forward));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Forward");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    public void redirect() {
        Intent i = WriteActivity.createIntent(getString(R.string.action_redirect));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Redirect");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker sender = AnalyticsTracker.from(context);
            sender.sendEvent("Message_Action", params);
            sender.logDetailedEvent("Message_Action", detailedParams);
        }
    }

    private NewMailParameters createNewMailParameters() {
        return new NewMailParameters.Builder()
                .setHeaderInfo(getHeaderInfo2())
                .build();
    }

    /**
     * hasAttachments is only a flag here: false for the reply buttons, true when a smart reply
     * text is chosen.
     */
    private SmartReplyFragmentParams createSmartReplyParams(boolean hasAttachments) {
        return new SmartReplyFragmentParams.Builder()
                .setSmartReplyShown(isSmartReplyShown())
                .setSmartReplyViewed(isSmartReplyViewed())
                .setHasAttachments(hasAttachments)
                .build();
    }

    private View primaryView;
    private View secondaryView;
    /**
     * Cancels a money attachment in the adapter by transaction id after a confirmed
     * CANCEL_TRANSACTION.
     */
    private final AttachCancelHelper readEmailAdHelper = new AttachCancelHelper();
    private boolean adsLoading = false;

    /**
     * RESULT_OK and RESULT_CANCELED each have their own cases; after them the base class handles
     * the result and any undo id is passed on as the activity's result.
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
                    // The chosen folder goes to whichever target AttachSaveDispatcher holds.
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
            // The retry flag matters only for the cloud saves, which then offer the retry
            // snackbar.
            boolean retry = data != null && data.getBooleanExtra("retry", false);
            switch (requestCode) {
                case ADD_CONTACT:
                    runAccessEvent(new CheckEmailInSystemContactsEvent(this));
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
                    boolean shouldFinishActivity = data != null && data.getBooleanExtra("mail_deleted", false);
                    if (shouldFinishActivity) {
                        SnackbarFactory.from(getContext()).builder().error().message(R.string.unable_to_load_message)
                                .longDuration().show();
                        getActivity().onBackPressed();
                    }
                    break;
                case CONTACT_INFO:
                    rebindHeader();
                    break;
            }
        }
        super.handleActivityResult(requestCode, resultCode, data);
        handleResultIntent(data);
    }

    /**
     * A null category drops the category; otherwise it is changed. createFilter is true for OK
     * results and false for cancelled ones.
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
     * The retry action is the one stateHolder holds; the text is pluralised by the attachment
     * count.
     */
    private void showSaveToCloudRetry() {
        String message = getResources()
                .getQuantityString(R.plurals.save_to_cloud_unable_to_upload, getMailContent().getAttachCount());
        SnackbarMessage snackbarMessage = new SnackbarMessage().setText(message)
                .setAction(getString(R.string.retry), stateHolder.getClickListener()).setDuration(1500);

        if (getActivity() instanceof SnackbarListener) {
            ((SnackbarListener) getActivity()).showSnackbar(snackbarMessage);
        } else {
            SnackbarHelper.from(this).show(snackbarMessage);
        }
    }

    /**
     * The footer state is applied only for the current fragment with content; padding and footer
     * view are refreshed either way, so messageContainer must exist.
     */
    private void refreshContactState() {
        if (isActiveFragment() && getMailContent() != null) {
            currentFooterState().apply(getContext(), headerInfo.getFrom(), getMetaContact(), this, footerController);
        }
        footerController.setBottomPadding(getFooterBottomPadding());
        messageContainer.setFooter(footerController.onRefresh());
    }

    /**
     * One footer card view is made and rebound on each call.
     */
    @Override
    public MailFooterView createCard(MailInfo mailInfo, View.OnClickListener clickListener) {
        if (attachmentsHelper == null) {
            attachmentsHelper = new MailFooterView(getContext());
        }
        attachmentsHelper.bind(mailInfo, clickListener);
        return attachmentsHelper;
    }

    /**
     * Requests replies only when canShowSmartReply holds; they arrive in onSmartRepliesLoaded.
     */
    private void requestSmartReply() {
        MailMessageContent content = getMailContent();
        if (content != null && canShowSmartReply()) {
            runAccessEvent(new LoadSmartReplyEvent(this, content.getId()));
        }
    }

    /**
     * True when the notification promo plate can be shown for this content; needs the activity,
     * the sender block and content.
     */
    @Override
    public boolean isRefreshing() {
        if (getActivity() == null || fromLetterView == null || messageContent == null) {
            return false;
        }
        return notificationPromoPlate.canBeShown(messageContent.getId(), messageContent.isNewsletter());
    }

    /**
     * Inflates the promo into the sender block; its close button hides it, closes the plate for
     * later and logs.
     */
    @Override
    public void refresh() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View promoRoot = inflater.inflate(R.layout.notification_filter_promo, fromAddrBlockContainer, true);
        final View promoView = promoRoot.findViewById(R.id.notification_promo_view);
        promoView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Analytics
            public void onClick(View v) {
                promoView.setVisibility(View.GONE);
                notificationPromoPlate.closePlate();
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

    private boolean canShowSmartReply() {
        return messageContent != null && dataManager.isFeatureSupported(MailFeature.SMART_REPLY, getAppContext())
                && messageContent.isSmartReply();
    }

    /**
     * Adds the replies as the SMART_REPLY footer item and refreshes the footer.
     */
    @Override
    public void onSmartRepliesLoaded(List<String> replies) {
        View replyView = createSmartReplyView(replies);
        footerController.addItem(replyView, FooterSections.SMART_REPLY);
        footerController.setBottomPadding(getFooterBottomPadding());
        messageContainer.setFooter(footerController.onRefresh());
    }

    /**
     * Flow layout with auto-measure so reply chips wrap across lines, spaced by the two
     * dimensions.
     */
    private View createSmartReplyView(List<String> replies) {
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
     * Opens the reply screen with reply_all true and the chosen text.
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

    /**
     * Loads ad parameters only when a DFP banner is found; onAdsParametersLoaded then shows it.
     */
    private void showBannerContent(BannersContent content) {
        final AdvertisingBanner banner = findDfpBanner(content);
        if (banner != null) {
            runAccessEvent(new LoadAdsParametersEvent(this, banner));
        }
    }

    /**
     * Only for MESSAGE content: advances each banner's provider cursor until a GOOGLE_DFP provider
     * is current and returns that banner, which stays at that provider; otherwise null.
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
     * Runs once per fragment: adds the ad container as DFP_AD_BAR, binds the banner through its
     * provider type, shows the overlay with the extra headers and footer touch handling, and
     * registers the release-on-scroll listener.
     */
    private void showDfpBanner(AdvertisingParameters parameters, AdvertisingBanner banner) {
        if (!hasAdBanner()) {
            footerController.addItem(adBannerHolder.getContainer(), FooterSections.DFP_AD_BAR);
            bannersAdapter = banner.getCurrentProvider().getType().getBinderFactory()
                    .createReadEmailBannerBinder(getContext(), banner);
            bannersAdapter.setParameters(parameters);
            bannersAdapter.showOverlay(withHeaderValues(AdsOverlay.OverlayConfig.create(adBannerHolder.getAdView())
                    .setTouchListener(footerController)));
            scrollRegistry.register(ScrollRegistry.Position.ITALIA_AD, new AnalyticsScrollListener(bannersAdapter.getOverlay()));
            footerController.setBottomPadding(getFooterBottomPadding());
        }
    }

    private AdsOverlay.OverlayConfig withHeaderValues(@NonNull AdsOverlay.OverlayConfig config) {
        for (Map.Entry<String, List<String>> param : extraHeaders.entrySet()) {
            config.putExtra(param.getKey(), param.getValue());
        }
        return config;
    }

    private boolean hasAdBanner() {
        return bannersAdapter != null;
    }

    /**
     * Unsubscribe wins over add-contact; neither gives DISABLED.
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

    /**
     * The host activity must be a MailViewFragmentHost; a fragment that is not added is never
     * current.
     */
    private boolean isActiveFragment() {
        return getActiveFragment() == this;
    }

    private MailViewFragment getActiveFragment() {
        return this.isAdded() ? ((MailViewFragmentHost) getActivity()).getMailViewFragment() : null;
	}

    public long getCurrentFolderId() {
        return getHeaderInfo2().getFolderId();
    }

    /**
     * The field is set before apply, so a state that applies another inside apply
     * (LOADED_CONTENT_OK to RENDERED) leaves the latter.
     */
    protected void applyState(State newState) {
        LOG.d("Apply state " + newState + " this = " + this);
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

    public MailWebView getWebView() {
        return webView;
    }

    /**
     * Opens or closes the address details under the header. The toggle's listener builds the
     * hidden block on first use and runs the animation.
     */
    private void setHeaderExpanded(boolean expanded) {
        if (hiddenBlockToggle != null) {
            hiddenBlockToggle.setChecked(expanded);
        }
    }

    /**
     * Shows a load error under the header with its retry block; null or empty text hides both.
     */
    private void setErrorText(@Nullable CharSequence text) {
        boolean hasError = !TextUtils.isEmpty(text);
        if (unableToLoadView instanceof TextView) {
            ((TextView) unableToLoadView).setText(text);
        }
        if (unableToLoadView != null) {
            unableToLoadView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
        if (retryBlock != null) {
            retryBlock.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A form in the message body was sent from the web view.
     */
    @Analytics
    private void submit() {
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Message_Form_Submit", getMessageIdParams());
        }
    }

    /**
     * An action done from this screen (move, delete, spam) may leave an undo id in its result.
     * It becomes the result of the activity, so the list screen that started it offers the undo.
     */
    private void handleResultIntent(@Nullable Intent data) {
        if (data != null && data.hasExtra("extra_undo") && getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("extra_undo", data.getStringExtra("extra_undo")));
        }
    }

    /**
     * Shows the first top banner when the ads manager allows it, else hides the block; the view
     * event is skipped when isHeaderVisible is false.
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
     * FAB size plus twice the reply-menu margin plus the ads padding: 56, 16 and 8 give 96.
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
     * Only the first banner is loaded.
     */
    private void showFirstBanner(BannersContent bannersContent, ReadEmailAdAdapter.AdListener listener) {
        Iterator<AdvertisingBanner> iterator = bannersContent.getBanners().iterator();
        if (iterator.hasNext()) {
            AdvertisingBanner banner = iterator.next();
            bannerTracker.create(getActivity(), banner, listener, bannersContent.getLocation()).load();
        }
    }

    private void applyAttachMoney(Collection<AttachMoney> updatedAttachMoney) {
        setAttachMoney(updatedAttachMoney);
        updateAttachmentsAdapter();
    }

    /**
     * Current fragment with the top ad block visible.
     */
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
     * Stores the headers, then loads Google ads for the sender (an empty string before content);
     * the result reaches showBannerContent.
     */
    void setAdsHeaderValues(@NonNull Map<String, List<String>> headerValues) {
        this.extraHeaders = headerValues;
        MailMessageContent content = getMailContent();
        String email = content != null ? content.getFrom() : "";
        runAccessEvent(new LoadGoogleAdsEvent(this, email));
    }

    private boolean isAtLeast(int value, int threshold) {
        return value >= threshold;
    }

    /**
     * Layout resources a subclass may override.
     */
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

    /**
     * Hit types 5 and 8.
     */
    private static boolean isSpecialType(int type){
        return type == 5 || type == 8;
    }

	/**
	 * Resolves an address string into view models; the callback updates the mute state, then fills
	 * the block.
	 */
	private static class LoadAddressesEvent extends FragmentAccessEvent<MailViewFragment, DataManager.LoadAddressesListener> {
		private final LetterViewType mLetterViewType;
		private final String mAddresses;

		private LoadAddressesEvent(MailViewFragment fragment, LetterViewType letterViewType,
				String addresses) {
			super(fragment);
			mLetterViewType = letterViewType;
			mAddresses = addresses;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().loadAddressesModel(mAddresses, this);
		}

		@Override
		@NonNull
		protected DataManager.LoadAddressesListener getCallHandler(@NonNull final MailViewFragment fragment) {
			return new DataManager.LoadAddressesListener() {
				@Override
				public void onCompleted(List<AddressViewModel> addressViewModels) {
					fragment.updateMuteState(mLetterViewType, addressViewModels);
					fragment.fillAddresses(mLetterViewType, addressViewModels);
				}
			};
		}
	}

	/**
	 * Changes an address's notification mute; on completion the header is rebound to show the new
	 * mute icons.
	 */
	private static class ChangeAddressMuteStateEvent extends FragmentAccessEvent<MailViewFragment, DataManager.OnCompleteListener> {
		private final String mAddress;
		private final boolean mNeedMute;

		private ChangeAddressMuteStateEvent(MailViewFragment fragment, String address, boolean needMute) {
			super(fragment);
			mAddress = address;
			mNeedMute = needMute;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().muteAddressNotification(mAddress, mNeedMute, this);
		}

		@Override
		@NonNull
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final MailViewFragment fragment) {
			return new DataManager.OnCompleteListener() {
				@Override
				public void onCompleted() {
					fragment.rebindHeader();
				}
			};
		}
	}


	/**
	 * Maps each field to its LetterView getter: FROM to the first, TO to the second, CC to the
	 * third.
	 */
	protected enum LetterViewType {
		TO() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getSecondLetterView();
			}
		},
		FROM() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getFirstLetterView();
			}
		},
		CC() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getThirdLetterView();
			}
		};

		public abstract LetterView getView(MailViewFragment fragment);
	}

	private class SaveBodyImageCallback implements SaveNameCallback {
		private final String imageSource;

		public SaveBodyImageCallback(String imageSource) {
			this.imageSource = imageSource;
		}

		@Override
		public void accept(String directory) {
			runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, imageSource, directory + "/attach.png"));
		}
	}

	/**
	 * Appends scripts to the body through the data manager; the callback loads the result.
	 */
	private static class AppendScriptToMessageEvent extends FragmentAccessEvent<MailViewFragment, DataManager.AppendScriptToMessageListener> {
		private final String mHtml;

		protected AppendScriptToMessageEvent(@NonNull MailViewFragment fragment, @NonNull String html) {
			super(fragment);
			mHtml = html;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().appendScriptToMessage(mHtml, this);
		}

		@Override
		@NonNull
		protected DataManager.AppendScriptToMessageListener getCallHandler(final @NonNull MailViewFragment fragment) {
			return new DataManager.AppendScriptToMessageListener() {
				@Override
				public void onCompleted(String htmlBody) {
					// Stops when the fragment is detached or its web view destroyed. Then clears
					// the old page, tags the view with the message id, binds a web client for this
					// content, lets images restore, loads the body, shows the content and view,
					// refreshes the footer, records the screen visit, shows both ad blocks and
					// clears filters.
					if (fragment.isNotAttachedOrNoItem()) {
						return;
					}
					LOG.d("Setting message content to the WebView");
					fragment.webView.clearCache(true);
					fragment.webView.clearHistory();
					fragment.webView.setTag(fragment.headerInfo.getMailMessageId());
					fragment.bindMessageContent(fragment.webView, fragment.messageContent, new InlineAttachSource(fragment.messageContent));
					fragment.loadImagesIfNeeded();
					if (fragment.canShowSmartReply()) {
						fragment.logSmartReplyOpened();
					}
					fragment.loadHtmlBody(htmlBody);
					fragment.webView.refreshDrawableState();
					fragment.showContent();
					fragment.webView.setVisibility(View.VISIBLE);
					fragment.refreshContactState();
					fragment.visitReadEmailScreen();
					fragment.showAdsBanner();
					fragment.showAdsBannerSecondary();
					MailViewFragmentHelper.clearFilters(fragment);
				}
			};
		}
	}

	/**
	 * Reloads the money attachments for a content id after moneyAttachObserver fires.
	 */
	private static class UpdateAttachMoneyEvent extends FragmentAccessEvent<MailViewFragment, DataManager.SelectAttachMoneyListener> {
		private static final long serialVersionUID = -6897607395798989237L;
		private final Integer mId;

		protected UpdateAttachMoneyEvent(MailViewFragment fragment, Integer id) {
			super(fragment);
			mId = id;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().selectAttachMoney(mId, this);
		}

		@Override
		@NonNull
		protected DataManager.SelectAttachMoneyListener getCallHandler(final @NonNull MailViewFragment fragment) {
			return new DataManager.SelectAttachMoneyListener() {
				@Override
				public void onSuccess(List<AttachMoney> items) {
					// All items of a non-empty result are applied; a null or empty list
					// leaves the money attachments unchanged.
					if (items != null && !items.isEmpty()) {
						fragment.applyAttachMoney(items);
					}
				}

				@Override
				public void onError() {

				}
			};
		}
	}

	/**
	 * Fetches ad parameters and hands them with the banner to the fragment while it is added.
	 */
	private static class LoadAdsParametersEvent extends FragmentAccessEvent<MailViewFragment, DataManager.GetAdsParametersListener> {
		private final AdvertisingBanner mContent;

		LoadAdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
			super(fragment);
			mContent = content;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().getAdsParameters(this);
		}

		@Override
		@NonNull
		protected DataManager.GetAdsParametersListener getCallHandler(@NonNull final MailViewFragment fragment) {
			return new DataManager.GetAdsParametersListener() {
				@Override
				public void onCompleted(AdvertisingParameters parameters) {
					if (fragment.isAdded()) {
						fragment.onAdsParametersLoaded(parameters, mContent);
					}
				}
			};
		}
	}

	/**
	 * Completes itself right after starting the load; the result comes back through onSuccess,
	 * which shows it only while the owner is present and added.
	 */
	static class LoadGoogleAdsEvent extends FragmentAccessEvent<MailViewFragment, EmptyCallHandler> implements AdsManager.AdsLoadListener {

		private static final long serialVersionUID = -3633705376646411478L;
		private final String mParticipants;

		LoadGoogleAdsEvent(MailViewFragment fragment, String participants) {
			super(fragment);
			mParticipants = participants;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			BannersAdvertisingContentInfo contentInfo = new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE)
					.withParticipants(mParticipants);
			getDataManagerOrThrow().getAdsManager().refresh(contentInfo)
					.withSingleCommandCompleteListener(this)
					.withoutPinAccessCheck()
					.withoutDataManagerCheck()
					.withoutAuthorizedAccessCheck()
					.withoutAllFoldersAccessCheck()
					.load();
			onEventComplete();
		}

		@Override
		@NonNull
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment) {
			return new EmptyCallHandler();
		}

		@Override
		public void onSuccess(AdvertisingContent<?> bannersContent) {
			MailViewFragment fragment = getOwner();
			if (fragment != null && fragment.isAdded()) {
					fragment.showBannerContent((BannersContent) bannersContent);
			}
		}

		@Override
		public void onError() {

		}
	}

	/**
	 * Top ad block: a bound banner replaces whatever the block held, at full width and
	 * wrap-content height (-1 and -2 are MATCH_PARENT and WRAP_CONTENT); a load registers its
	 * visibility tracker under TOP_AD_BLOCK, and tracked actions go to trackBannerClick.
	 */
	private class TopAdCallback implements ReadEmailAdAdapter.AdListener {

		@Override
		public PairCallback<BannersAdapter.BannerHolder, TrackAction> createTrackListener() {
			return new PairCallback<BannersAdapter.BannerHolder, TrackAction>() {
				@Override
				public void accept(BannersAdapter.BannerHolder bannerHolder, TrackAction trackAction) {
					trackBannerClick((BannersAdapter.AdBannerHolder) bannerHolder);
				}
			};
		}

		@Override
		public boolean isViewAdded() {
			return isAdded();
		}

		@Override
		public void onAdLoaded(ProviderBannerAdapter adapter) {
			scrollRegistry.register(ScrollRegistry.Position.TOP_AD_BLOCK,
					new BannerRectProvider(getContext(), Advertising.Location.MSG_BODY, adapter));
		}

		@Override
		public void onBannerBound(BannersAdapter.AdBannerHolder bannerHolder) {
			readMsgAdBlock.removeAllViews();
			bannerHolder.bannerView.setLayoutParams(createLayoutParams());
			readMsgAdBlock.addView(bannerHolder.bannerView);
			readMsgAdBlock.setVisibility(View.VISIBLE);
		}

		@Override
		public void onBannerRemoved() {
			readMsgAdBlock.removeAllViews();
		}

		private ViewGroup.LayoutParams createLayoutParams() {
			return new ViewGroup.LayoutParams(-1, -2);
		}

		@Override
		public void onBannerTypeBound(ReadEmailAdAdapter.BannerType type, BannersAdapter.AdBannerHolder holder) {

		}
	}


	/**
	 * Bottom ad shown in the footer as BOTTOM_AD_BAR and tracked under MESSAGEBELOW.
	 */
	private class BottomAdCallback implements ReadEmailAdAdapter.AdListener {
		private final int bottomPadding;

		BottomAdCallback() {
			bottomPadding = getResources().getDimensionPixelSize(com.my.mail.R.dimen.bottom_banner_vertical_padding);
		}

		@Override
		public PairCallback<BannersAdapter.BannerHolder, TrackAction> createTrackListener() {
			return new PairCallback<BannersAdapter.BannerHolder, TrackAction>() {
				@Override
				public void accept(BannersAdapter.BannerHolder bannerHolder, TrackAction trackAction) {
					trackAdsRequest((BannersAdapter.AdBannerHolder) bannerHolder, Advertising.Location.MESSAGEBELOW);
				}
			};
		}

		@Override
		public boolean isViewAdded() {
			return isAdded();
		}

		@Override
		public void onAdLoaded(ProviderBannerAdapter adapter) {
			scrollRegistry.register(ScrollRegistry.Position.BOTTOM_AD_BLOCK,
					new BottomAdRectProvider(getContext(), Advertising.Location.MESSAGEBELOW, adapter));
		}

		/**
		 * A default banner gets its divider on top; the three big banner types get a transparent
		 * background.
		 */
		@Override
		public void onBannerTypeBound(ReadEmailAdAdapter.BannerType type, BannersAdapter.AdBannerHolder holder) {
			if (type == ReadEmailAdAdapter.BannerType.DEFAULT_BANNER) {
				MailsBannerView mailsBannerView = (MailsBannerView) holder.bannerView.findViewById(com.my.mail.R.id.item_view_base_internal);
				mailsBannerView.setDividerAlignment(AbstractMailsItemView.DividerAlignment.TOP);
			} else if (type == ReadEmailAdAdapter.BannerType.BIG_GOOGLE_BANNER
					|| type == ReadEmailAdAdapter.BannerType.BIG_FACEBOOK_BANNER
					|| type == ReadEmailAdAdapter.BannerType.BIG_RB_BANNER) {
				holder.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
			}
		}

		@Override
		public void onBannerBound(BannersAdapter.AdBannerHolder bannerHolder) {
			footerController.addItem(bannerHolder.bannerView, FooterSections.BOTTOM_AD_BAR);
			footerController.setBottomPadding(getFooterBottomPadding());
		}

		@Override
		public void onBannerRemoved() {
			footerController.removeItem(FooterSections.BOTTOM_AD_BAR);
		}
	}


	/**
	 * isAtLeast(scrollY, maxScroll) holds once the scroll reaches the maximum. The smart reply
	 * event lowers the threshold by the footer part below the reply's middle: maximum 2100, footer
	 * 600 and offset 460 give 2100 - 140 = 1960.
	 */
	enum ScrollAnalyticEvent
	{
		MESSAGE_VIEW_SCROLL
				{
					@Override
					public void sendEventIfNeeded(int oldY, int newY, final MailViewFragment fragment)
					{
						if(fragment.analyticsListener != null && fragment.isAtLeast(oldY, newY))
						{
							fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SCROLL, fragment.getMailIdParams());
						}
					}
				},
		MESSAGE_VIEW_SMART_REPLY_SHOWN
				{
					@Override
					public void sendEventIfNeeded(int oldY, int newY, final MailViewFragment fragment)
					{
						if(fragment.analyticsListener != null && fragment.isSmartReplyShown() && fragment.isAtLeast(oldY, newY - (fragment.footerController.onRefresh().getHeight() - fragment.getSmartReplyOffset())))
						{
							fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, fragment.getMailIdParams());
						}
					}
				};

		public abstract void sendEventIfNeeded(int oldY, int newY, final MailViewFragment fragment);
	}
	private MessageViewController viewController;

	private ru.pelraro.ui.HeaderPaddingHelper headerPaddingHelper;

	/**
	 * Each state's apply changes the screen; the shared hooks below run from onViewCreated,
	 * onPause and onResume and dispatch on the current state.
	 */
	public enum State
	{
		INITIALIZATION_STARTED
				{
					@Override
					void apply(MailViewFragment fragment)
					{
					}
				},
		INITIALIZATION_FINISHED
				{
					@Override
					void apply(MailViewFragment fragment)
					{
						fragment.hideProtectedFolderView();
					}

					@Override
					public void onViewCreated(MailViewFragment fragment)
					{
						super.onViewCreated(fragment);
						// The message is requested only when no state is pending and no content is
						// cached, so a view recreated over existing content does not load it
						// again. The progress shows while it loads (the fragment is not resumed yet,
						// so the started notification that would show it waits).
						if(fragment.pendingState == null && fragment.messageContent == null)
						{
							fragment.showEmptyState();
							fragment.requestMessage(false);
							fragment.setActionsEnabled(fragment.headerInfo.isComparableWithMailMessage());
						}
					}
				},
		/**
		 * Logs and ignores every hook, including pending states, so once initialization fails
		 * nothing replaces it.
		 */
		INITIALIZATION_ERROR
				{
					@Override
					public void onViewCreated(MailViewFragment fragment)
					{
						LOG.d("INITIALIZATION_ERROR, onViewCreated");
					}

					@Override
					public void onPause(MailViewFragment fragment)
					{
						LOG.d("INITIALIZATION_ERROR, onPause");
					}

					@Override
					public void onResume(MailViewFragment fragment)
					{
						LOG.d("INITIALIZATION_ERROR, onResume");
					}

					@Override
					public void applyPendingState(MailViewFragment fragment, State state)
					{
						LOG.d("INITIALIZATION_ERROR, applyPendingState");
					}

					@Override
					void apply(MailViewFragment fragment)
					{
					}
				},
		/**
		 * Shows only the progress while the message loads.
		 */
		LOADING_CONTENT
				{
					@Override
					void apply(MailViewFragment fragment)
					{
						fragment.hideProtectedFolderView();
						fragment.showEmptyState();
					}
				},
		LOADED_CONTENT_OK
				{
					@Override
					void apply(MailViewFragment fragment)
					{
						// Starts from the loading layout, drops mismatched content, adds the DKIM
						// notice when needed, then binds the message, footer, contact check,
						// header padding, details toggle, smart replies and plates, and ends in
						// RENDERED.
						fragment.showEmptyState();

						if (fragment.messageContent != null)
						{
							// Drop content that belongs to another message
							if (!fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId()))
							{
								fragment.messageContent = null;
							}
						}

						if (fragment.hasDkimWarning())
						{
							fragment.addUnverifiedWarning();
						}

						fragment.hideProtectedFolderView();
						fragment.showLoadedMessage();
						fragment.refreshContactState();
						fragment.executeAccessEvent(new CheckEmailInSystemContactsEvent(fragment), new SingleDetach.True());
						fragment.headerPaddingHelper.update(fragment.headerInfo.getMailMessageId());
						fragment.toggleButton.setEnabled(true);
						fragment.requestSmartReply();
						ActionDispatcher.apply(constructMutations(fragment));

						fragment.applyState(RENDERED);
					}

					// Four plate actions with the numbers given, passed to ActionDispatcher.
					List<SelectionState> constructMutations(MailViewFragment fragment)
					{
						return Arrays.asList(new NotifyAction(1000, fragment), new ReceiptAction(1000, fragment),
								new PromoAction(999, fragment), new CartAction(998, fragment));
					}
				},
		RENDERED
				{
					@Override
					void apply(MailViewFragment fragment)
					{
					}
				},
		/**
		 * Shows the header with the retry block when a retry is possible.
		 */
		LOAD_ERROR
				{
					@Override
					void apply(MailViewFragment fragment)
					{
						fragment.showMessageView(fragment.hasFooter);
					}
				},
		ACCESS_DENIED
				{
					@Override
					void apply(MailViewFragment fragment)
					{
						fragment.showProtectedFolderView();
					}
				};

		/**
		 * Requests header info, registers the money observer, replays loaded content through
		 * LOADED_CONTENT_OK (deferred when not resumed), and clears the notification when visible.
		 */
		public void onViewCreated(MailViewFragment fragment)
		{
			fragment.requestHeaderInfo();
			fragment.dataManager.registerObserver(fragment.moneyAttachObserver);

			if (fragment.messageContent != null)
			{
				fragment.applyPendingState(LOADED_CONTENT_OK);
			}

			fragment.clearNotificationIfVisible();
		}

		/**
		 * Pauses the web view; INITIALIZATION_ERROR overrides this.
		 */
		public void onPause(MailViewFragment fragment)
		{
			fragment.webView.onPause();
		}

		/**
		 * Checks the folder password and sets up the toolbar on each resume; the web view resumes
		 * only with content.
		 */
		public void onResume(MailViewFragment fragment)
		{
			fragment.checkFolderPassword();
			fragment.initToolbar();

			if (fragment.messageContent != null)
			{
				fragment.webView.onResume();
			}

			fragment.headerPaddingHelper.onResume();
		}

		/**
		 * Applies at once when resumed, else keeps it for onResume.
		 */
		public void applyPendingState(MailViewFragment fragment, State state)
		{
			if (fragment.isResumed())
			{
				fragment.applyState(state);
			}
			else
			{
				fragment.pendingState = state;
			}
		}

		abstract void apply(MailViewFragment fragment);
	}
	private AttachSaveDispatcher attachSaver = new AttachSaveDispatcher();

	/**
	 * Saves one attachment through the all-attachments event; on success the chosen action opens
	 * or shares the saved file with the attachment's content type.
	 */
	private static class SaveAttachEvent extends SaveAllAttachesEvent<MailViewFragment>
	{
		private static final long serialVersionUID = -1956297044501022950L;
		private ActionOnAttach mAction = ActionOnAttach.NONE;
		private String mMimeType;

		public SaveAttachEvent(MailViewFragment owner, AttachInformation attachInformation, String messageId, String accountName, String saveDir)
		{
			super(owner, Collections.singletonList(attachInformation), messageId, accountName, saveDir);
			mMimeType = attachInformation.getContentType();
		}

		public void setAction(ActionOnAttach action)
		{
			mAction = action;
		}

		@Override
		public void onSuccessComplete(@NonNull MailViewFragment owner, String messageId, Map<String, File> result)
		{
			File file = findSavedFile(result);
			ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder = new ru.pelraro.ui.attachmentsgallery.AttachIntentFactory(owner.getActivity(), mMimeType);
			owner.startIntentSafely(mAction.perform(builder, file));
		}

		/**
		 * Takes the first saved file; an empty map would throw NoSuchElementException.
		 */
		private File findSavedFile(Map<String, File> result)
		{
			return result.values().iterator().next();
		}

	}

	/**
	 * What to do with a saved file: NONE gives no intent, SHARE and OPEN build the matching
	 * intent.
	 */
	private enum ActionOnAttach
	{
		NONE
				{
					@Override
					Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder, File file)
					{
						return null;
					}
				},
		SHARE
				{
					@Override
					Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder, File file)
					{
						return builder.createShareIntent(file);
					}
				},
		OPEN
				{
					@Override
					Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder, File file)
					{
						return builder.createOpenIntent(file);
					}
				};
		abstract Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder, File file);
	}

	/**
	 * Shows the attachment's name with Save, Save to, Share, Open in and, when cloud saving is on
	 * and supported for a plain attachment, a cloud item. Labels and actions match by index, so
	 * the fifth action is reachable only when its label is added.
	 */
	private static class ShowAttachDialogEvent extends FragmentAccessEvent<MailViewFragment, EmptyCallHandler>
	{
		private static final long serialVersionUID = -3284947406300668210L;
		private final AttachInformation mAttachInformation;

		ShowAttachDialogEvent(MailViewFragment owner, AttachInformation attachInformation)
		{
			super(owner);
			mAttachInformation = attachInformation;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			final String[] actionLabels = buildActionLabels(getOwnerOrThrow(), getDataManagerOrThrow());
			final Runnable[] actions = buildActions(getOwnerOrThrow());
			DialogBuilder builder = new DialogBuilder(getOwnerOrThrow().getActivity());
			builder.setTitle(mAttachInformation.getFullName());
			builder.setItems(actionLabels, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					actions[which].run();
				}
			});
			builder.show();
			onEventComplete();
		}

		private String[] buildActionLabels(final MailViewFragment fragment, DataManager dataManager)
		{
			List<String> labels = new ArrayList<>(Arrays.asList(
				fragment.getString(R.string.save),
				fragment.getString(R.string.save_to),
				fragment.getString(R.string.share_title),
				fragment.getString(R.string.open_in_title)
			));
			if (FeatureToggles.isCloudSaveEnabled() && dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD) && mAttachInformation instanceof Attach)
			{
				labels.add(fragment.getResources().getQuantityString(R.plurals.save_attachments_to_cloud, 1));
			}
			return labels.toArray(new String[labels.size()]);
		}

		private Runnable[] buildActions(final MailViewFragment fragment)
		{
			// Save writes to the download directory; Save to asks for a folder through the file
			// browser; Share and Open save without a directory and then start an intent.
			return new Runnable[] {
				new Runnable()
				{
					@Override
					public void run()
					{
						String saveDir = AttachStorageManager.from(fragment.getContext()).getDownloadDir().getAbsolutePath();
						fragment.runAccessEvent(new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountEmail, saveDir));
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						fragment.attachSaver.setAttachTarget(mAttachInformation);
						fragment.clearAttachSelection();
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						SaveAttachEvent event = new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.messageContent.getFrom(), null);
						event.setAction(ActionOnAttach.SHARE);
						fragment.runAccessEvent(event);
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						SaveAttachEvent event = new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.messageContent.getFrom(), null);
						event.setAction(ActionOnAttach.OPEN);
						fragment.runAccessEvent(event);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						fragment.saveAttachToCloud((Attach) mAttachInformation);
					}
				}
			};
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment)
		{
			return new EmptyCallHandler();
		}
	}

	/**
	 * Checks the sender against the system address book; the result is stored in adsLoading and
	 * the footer refreshed only when it changes. Without content the event completes at once.
	 */
	private static class CheckEmailInSystemContactsEvent extends FragmentAccessEvent<MailViewFragment, DataManager.CheckEmailInAddressBookListener>
	{
		private static final long serialVersionUID = 7225124376663981031L;

		protected CheckEmailInSystemContactsEvent(MailViewFragment owner)
		{
			super(owner);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			MailViewFragment fragment = getOwnerOrThrow();
			if (fragment.getMailContent() != null)
			{
				getDataManagerOrThrow().checkEmailInSystemAddressBook(fragment.getMailContent().getFrom(), this);
			}
			else
			{
				onEventComplete();
			}
		}

		@NonNull
		@Override
		protected DataManager.CheckEmailInAddressBookListener getCallHandler(@NonNull final MailViewFragment fragment)
		{
			return new DataManager.CheckEmailInAddressBookListener()
			{
				@Override
				public void onCompleted(boolean adsAllowed)
				{
					if (fragment.adsLoading != adsAllowed)
					{
						fragment.adsLoading = adsAllowed;
						fragment.refreshContactState();
					}
				}
			};
		}
	}

	/**
	 * Runs the base access first, then exports the message for PDF.
	 */
	private static class SaveAsPdfEvent extends WriteExternalStoragePermissionCheckEvent<MailViewFragment, EmptyCallHandler>
	{
		protected SaveAsPdfEvent(MailViewFragment owner)
		{
			super(owner);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			super.access(holder);
			getOwnerOrThrow().exportMailToFile();
			onEventComplete();
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment)
		{
			return new EmptyCallHandler();
		}
	}

	/**
	 * Checks folder access only. A data manager that is not ready is rethrown for the event
	 * machinery; any other access failure moves the fragment to ACCESS_DENIED through
	 * applyPendingState. The event completes in both of these cases.
	 */
	private static class FolderPasswordCheck extends FragmentAccessEvent<MailViewFragment, EmptyCallHandler>
	{
		private final long mFolderId;

		protected FolderPasswordCheck(MailViewFragment owner, long folderId)
		{
			super(owner);
			mFolderId = folderId;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			try
			{
				new ActionBuilderImpl<>(getOwnerOrThrow().getActivity(), getDataManagerOrThrow()).withoutPinAccessCheck().withoutAuthorizedAccessCheck().withFolderAccessCheck(mFolderId).performChecks();
				onEventComplete();
			}
			catch (DataManagerAccess.DataManagerNotReadyException ex)
			{
				throw ex;
			}
			catch (AccessibilityException ex)
			{
				getOwnerOrThrow().applyPendingState(State.ACCESS_DENIED);
				onEventComplete();
			}
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment)
		{
			return new EmptyCallHandler();
		}
	}

	/**
	 * Opens the file browser in folder-only mode; its result returns as SAVE_ATTACHMENT.
	 */
	private static class OpenFileBrowserEvent extends WriteExternalStoragePermissionCheckEvent<MailViewFragment, EmptyCallHandler>
	{
		private static final long serialVersionUID = -7373053558497504154L;

		OpenFileBrowserEvent(MailViewFragment owner)
		{
			super(owner);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException
		{
			super.access(holder);
			MailViewFragment fragment = getOwnerOrThrow();
			Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
			intent.putExtra("extra_only_folder", true);
			fragment.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
			fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
			onEventComplete();
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment)
		{
			return new EmptyCallHandler();
		}
	}


    /**
     * Ignores every call; GetMessageEvent uses it when the owner is not a MailboxView.
     */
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
        public void onMessageLoadStarted() {

        }
    }

    /**
     * Loads the message and reports through SerializableRunnable actions passed to handleAction:
     * start, success, error and folder denial, each calling the owner's MailboxView methods.
     * Results are forwarded only when isLogicallyComplete holds; onCancelled returns true.
     */
    @LogConfig(logLevel = Level.D,logTag = "GetMessageEvent")
    public static class GetMessageEvent extends TransitionAccessEvent<MailboxBaseFragment, MailboxView, DataManager.OnGetMessageCompleteListener> {
        private static final long serialVersionUID = 9074578488588399815L;
        private static final Log log = Log.getLog(GetMessageEvent.class);

        private class OnGetMessageStartedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2237817037150862987L;

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).onMessageLoadStarted();
            }
        }

        private class OnGetMessageSuccessPending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;
            @Nullable
            private final BannersContent mTopBannersContent;
            @Nullable
            private final BannersContent mBottomBannersContent;
            private final MailMessageContent mMailMessageContent;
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
                ConfigurationRepository locator = Locator.from(getAppContext()).locate(
                        ConfigurationRepository.class);
                // Top banners need a data manager, the body ad block enabled in configuration and
                // ads enabled in settings; bottom banners need only ads enabled.
                mbxview.showMailContent(mMailMessageContent,
                        cmn != null && locator.getConfiguration().isMsgBodyAdBlockEnabled() && BaseSettingsActivity.isAdsEnabled(getAppContext()) ? mTopBannersContent : null,
                        BaseSettingsActivity.isAdsEnabled(getAppContext()) ? mBottomBannersContent : null);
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
            handleAction(new OnGetMessageStartedPending());
        }

        @Override
        public MailboxView getFragmentAsInterface(Fragment fragment) {
            return fragment instanceof MailboxView ? (MailboxView) fragment : new EmptyMailViewListener();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            // With the password dialog asked for, the base class handles the denial; otherwise the
            // fragment moves to the denied state and the event is marked logically complete.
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

    /* Internal classes */

    private static final class FragmentFactory {

        private static MailViewFragment newInstance(HeaderInfo headerInfo) {
            return newPrimaryInstance(headerInfo, false);
        }

        private static MailViewFragment newPrimaryInstance(HeaderInfo headerInfo, boolean isPrimary) {
            Bundle args = new Bundle();
            args.putParcelable("extra_mail_header_info", headerInfo);
            args.putBoolean("extra_is_primary_fragment", isPrimary);
            MailViewFragment fragment = createFragment(headerInfo);
            fragment.setArguments(args);
            return fragment;
        }

        private static MailViewFragment createFragment(HeaderInfo headerInfo) {
            return headerInfo != null && headerInfo.getFolderId() == 500000L ? new MailViewFromToFragment() : new MailViewFragment();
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
            callback.onScroll();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class AnalyticsScrollChecker implements ActionBarHelper.VisibilityChecker {

        @Override
        public boolean canHide() {
            return !isActiveFragment() || !isAboveToolbar() && !isNearBottom();
        }

        public boolean isAboveToolbar() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(com.my.mail.R.dimen.toolbar_min_height);
        }

        public boolean isNearBottom() {
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }
    }

    /**
     * Client for the printable page, holding the fragment weakly so it does not keep a destroyed
     * fragment. onPageFinished passes a print adapter to setPrintAdapter; "print_logo.png"
     * requests are served from the app assets.
     */
    @TargetApi(19)
    private static class PrintWebViewClient extends WebViewClient {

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
            LOG.d("PdfPrintWebViewClient onPageFinished");
            MailViewFragment viewFragment = fragmentRef.get();
            if (viewFragment == null) {
                return;
            }
            viewFragment.setPrintAdapter(view.createPrintDocumentAdapter());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A failed asset open returns null, which lets the web view load the URL itself.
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

        private Context getFragmentContext() {
            MailViewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            return fragment.getAppContext();
        }

        public void clearFragment() {
            fragmentRef.clear();
        }
    }


    /* Parts of the screen that its fields name; none of them is called yet. */

    /** Receives the loaded message content. */
    private class ContentCallback {
    }

    /** Drives showing the body in the web view. */
    private class ContentController {
    }

    /** Tracks whether the body is shown. */
    private class ContentStateDelegate {
    }

    /** Keeps the attachment gallery of the shown message. */
    private class AttachAdapter {
    }

    /** Screen callbacks for the body parts. */
    private class Callbacks {
    }

    /** Keeps the attachment state across configuration changes. */
    private class StateKeeper {
    }

    /** Keeps the view state of the header and plates. */
    private class MailViewStateHolder {
    }

    /** Holds the shown message content. */
    private interface ContentHolder {
    }

    /** Delegate for the host-specific parts of the screen. */
    private interface MailViewDelegate {
    }

    /** Controls loading of the body images. */
    private interface ImageLoaderController {
    }

    /** Controls the message view as a whole. */
    private interface MessageViewController {
    }

    /** Container of the pay-from-letter plates (receipt, abandoned cart) in the mail header. */
    public ViewGroup getPlatesContainer() {
        return noticeContainer;
    }

    /**
     * Expands every plate in the notice container, waiting for the first layout of plates not yet
     * laid out; other children are left alone.
     */
    public void expandPlates() {
        for (int i = 0; i < noticeContainer.getChildCount(); i++) {
            View child = noticeContainer.getChildAt(i);
            if (child instanceof ru.pelraro.fragments.mailbox.plates.AbstractPlate && child.isLaidOut()) {
                ((ru.pelraro.fragments.mailbox.plates.AbstractPlate) child).expand();
            } else if (child instanceof ru.pelraro.fragments.mailbox.plates.AbstractPlate) {
                // The expansion measures the content at the plate's width, so a plate added before
                // its first layout expands once it has been laid out.
                child.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                        v.removeOnLayoutChangeListener(this);
                        ((ru.pelraro.fragments.mailbox.plates.AbstractPlate) v).expand();
                    }
                });
            }
        }
    }

    /**
     * Collapses every plate in the notice container.
     */
    public void collapsePlates() {
        for (int i = 0; i < noticeContainer.getChildCount(); i++) {
            View child = noticeContainer.getChildAt(i);
            if (child instanceof ru.pelraro.fragments.mailbox.plates.AbstractPlate) {
                ((ru.pelraro.fragments.mailbox.plates.AbstractPlate) child).collapse();
            }
        }
    }

    /** The mail header view (subject, addresses, plates). */
    public View getHeader() {
        return contentView;
    }
}
