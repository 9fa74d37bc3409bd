package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.AttachStorageManager;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MailContentAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.ActionDispatcher;
import ru.pelraro.fragments.mailbox.actions.CartAction;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.actions.NotifyAction;
import ru.pelraro.fragments.mailbox.actions.PromoAction;
import ru.pelraro.fragments.mailbox.actions.ReceiptAction;
import ru.pelraro.fragments.mailbox.actions.SelectionState;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.builder.DialogBuilder;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.FeatureToggles;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

@LogConfig(logTag = "MailViewFragment", logLevel = Level.D)
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
	MailContentAdapter.Listener, SmartReplyAdapter.ReplyClickListener, LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener, MailboxView,
	FooterContainer.FooterParent, ItemSelectionListener, CommandWithDelegate, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver
{
	private FooterContainer<FooterSections> footerController;

	enum ScrollAnalyticEvent
	{
		MESSAGE_VIEW_SCROLL
				{
					@Override
					public void sendEventIfNeeded(int oldY, int newY, final MailViewFragment fragment)
					{
						// Both scroll events are dropped while no analytics listener is attached.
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
						// The smart reply counts as shown once the scroll passes the footer height
						// minus the smart reply offset; with a footer of 300 and an offset of 100,
						// newY is reduced by 200 before the check.
						if(fragment.analyticsListener != null && fragment.isSmartReplyShown() && fragment.isAtLeast(oldY, newY - (fragment.footerController.onRefresh().getHeight() - fragment.getSmartReplyOffset())))
						{
							fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, fragment.getMailIdParams());
						}
					}
				};

		public abstract void sendEventIfNeeded(int oldY, int newY, final MailViewFragment fragment);
	}

	private static final Log LOG = Log.getLog(MailViewFragment.class);

	private CheckableImageView checkableIcon;
	private CheckableImageView extraCheckableIcon;

	private boolean hasFooter;

	private LetterView letterView;
	private LetterView extraLetterView;
	private ToggleButton toggleButton;

	private String accountEmail;
	private CommonDataManager dataManager;
	private MailApplication application;
	private CategoryViewModel categoryViewModel;

	@Nullable
	private AnalyticsEventListener analyticsListener;

	private HeaderInfo headerInfo;
	private MailWebView webView;

	@Nullable
	private MailMessageContent messageContent;

	private MailContentAdapter contentAdapter;
	private MessageViewController viewController;

	private ru.pelraro.ui.HeaderPaddingHelper headerPaddingHelper;

	private class PlateClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			MailViewFragment.this.changeCategoryViewType(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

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
						// again.
						if(fragment.pendingState == null && fragment.messageContent == null)
						{
							fragment.requestMessage(false);
							// Actions stay disabled until the header can be matched against a mail
							// message.
							fragment.setActionsEnabled(fragment.headerInfo.isComparableWithMailMessage());
						}
					}
				},
		/**
		 * In this state every lifecycle hook only logs, so no header request, observer
		 * registration or web view pause or resume happens, and pending states are dropped without
		 * being applied or stored.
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

						// RENDERED is applied immediately after all loading steps, so
						// LOADED_CONTENT_OK is only a transient state and every step above runs
						// once per successful load.
						fragment.applyState(RENDERED);
					}

					List<SelectionState> constructMutations(MailViewFragment fragment)
					{
						// The first argument is passed to each action as an integer priority; the
						// two actions built with 1000 share the same value, so any ordering
						// between them depends on how ActionDispatcher handles equal values.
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

		public void onViewCreated(MailViewFragment fragment)
		{
			// Every state except INITIALIZATION_ERROR requests the header and registers the
			// observer each time the view is created.
			fragment.requestHeaderInfo();
			fragment.dataManager.registerObserver(fragment.moneyObserver);

			// Content that survived view recreation is shown again at once, without a new request.
			if (fragment.messageContent != null)
			{
				fragment.changeState(LOADED_CONTENT_OK);
			}

			fragment.clearNotificationIfVisible();
		}

		public void onPause(MailViewFragment fragment)
		{
			fragment.webView.onPause();
		}

		public void onResume(MailViewFragment fragment)
		{
			fragment.checkFolderPassword();
			fragment.initToolbar();

			// The web view is resumed only when there is content; onPause pauses it
			// unconditionally.
			if (fragment.messageContent != null)
			{
				fragment.webView.onResume();
			}

			fragment.headerPaddingHelper.onResume();
		}

		public void applyPendingState(MailViewFragment fragment, State state)
		{
			// A state reached while the fragment is not resumed is stored in pendingState; a later
			// call overwrites it, so only the most recent one is kept.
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

	private interface SaveNameCallback
	{
		void accept(String name);
	}

	private class AttachSaveDispatcher
	{
		private SaveNameCallback target;

		void setBodyImageTarget(String attachPath)
		{
			target = new BodyImageSaveListener(attachPath);
		}

		void setAttachTarget(AttachInformation info)
		{
			target = new SaveAttachCallback(info);
		}

		/**
		 * Saving does nothing until a target has been chosen; each set call replaces the previous
		 * target.
		 */
		void dispatchSave(String name)
		{
			if (target != null)
			{
				target.accept(name);
			}
		}
	}

	private class BodyImageSaveListener implements SaveNameCallback
	{
		private final String attachPath;

		public BodyImageSaveListener(String attachPath)
		{
			this.attachPath = attachPath;
		}

		@Override
		public void accept(String name)
		{
			// The image is always written under the chosen directory as "attach.png", so a later
			// save to the same directory overwrites the earlier file.
			runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, name + "/attach.png"));
		}
	}

	private class SaveAttachCallback implements SaveNameCallback
	{
		private final AttachInformation attachInformation;

		SaveAttachCallback(AttachInformation attachInformation)
		{
			this.attachInformation = attachInformation;
		}

		@Override
		public void accept(String saveDir)
		{

			// messageContent is nullable, so this callback must only run after content is loaded.
			runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, saveDir));
		}
	}

	private AttachClickHolder stateHolder = new AttachClickHolder();
	private AttachInformation selectedAttach = null;
	private State pendingState = null;
	private boolean adsLoading = false;
	private boolean adsShown = false;
	private AttachSaveDispatcher attachSaver = new AttachSaveDispatcher();

	private static class SaveAttachEvent extends SaveAllAttachesEvent<MailViewFragment>
	{
		private static final long serialVersionUID = -1956297044501022950L;
		private ActionOnAttach mAction = ActionOnAttach.NONE;
		private String mMimeType;

		public SaveAttachEvent(MailViewFragment owner, AttachInformation attachInformation, String messageId, String accountName, String saveDir)
		{
			// Each event saves exactly one attachment, which is why findSavedFile can take the
			// first value of the result map.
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
			// With ActionOnAttach.NONE, perform returns null and startIntentSafely receives a null
			// intent; the file is only saved.
			owner.startIntentSafely(mAction.perform(builder, file));
		}

		private File findSavedFile(Map<String, File> result)
		{
			// Throws NoSuchElementException when the result map is empty.
			return result.values().iterator().next();
		}

	}

	private static class LoadBodyImageEvent extends LoadImageEvent<MailViewFragment>
	{
		private static final long serialVersionUID = 858991321681457914L;
		private ActionOnAttach mAction = ActionOnAttach.NONE;

		LoadBodyImageEvent(MailViewFragment owner, String attachPath, String destPath)
		{
			super(owner, owner.getMailboxContext().getAccountName(), attachPath, destPath);
		}

		void setAction(ActionOnAttach action)
		{
			mAction = action;
		}

		@Override
		void onSuccess(MailViewFragment owner, String attachPath, File file)
		{
			ru.pelraro.ui.attachmentsgallery.AttachIntentFactory builder = new ru.pelraro.ui.attachmentsgallery.AttachIntentFactory(owner.getActivity(), "image/*");
			owner.startIntentSafely(mAction.perform(builder, file));
		}
	}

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
			// Labels and actions are matched by index: the dialog item at position "which" runs
			// actions[which], so both lists must keep the same order.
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
			// The cloud label is added only under these conditions, while buildActions always
			// returns five runnables; the fifth action is reachable only when its label is shown,
			// which also guarantees the Attach cast in it holds.
			if (FeatureToggles.isCloudSaveEnabled() && dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD) && mAttachInformation instanceof Attach)
			{
				labels.add(fragment.getResources().getQuantityString(R.plurals.save_attachments_to_cloud, 1));
			}
			return labels.toArray(new String[labels.size()]);
		}

		private Runnable[] buildActions(final MailViewFragment fragment)
		{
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
						// Only the save target is chosen here; the save itself starts later when
						// dispatchSave receives the directory picked by the user.
						fragment.clearAttachSelection();
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						// Share and open save into a null directory and pass the sender address
						// where the other save paths pass the account email.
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
			// Without loaded content there is no sender to look up, so the event completes at
			// once.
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
					// The contact state is refreshed only when the reported value differs from the
					// current one, which avoids redundant refreshes.
					if (fragment.adsLoading != adsAllowed)
					{
						fragment.adsLoading = adsAllowed;
						fragment.refreshContactState();
					}
				}
			};
		}
	}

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
				// Only the folder check is performed; the pin and authorization checks are
				// explicitly skipped.
				new ActionBuilderImpl<>(getOwnerOrThrow().getActivity(), getDataManagerOrThrow()).withoutPinAccessCheck().withoutAuthorizedAccessCheck().withFolderAccessCheck(mFolderId).performChecks();
				onEventComplete();
			}
			catch (DataManagerAccess.DataManagerNotReadyException ex)
			{
				throw ex;
			}
			catch (AccessibilityException ex)
			{
				// Any other failed access check moves the fragment to ACCESS_DENIED, which shows
				// the protected folder view, and the event still completes.
				getOwnerOrThrow().changeState(State.ACCESS_DENIED);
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
			// The browser is asked to allow folder selection only, since the result is used as a
			// save directory.
			intent.putExtra("extra_only_folder", true);
			fragment.startIntentForResult(intent, RequestCode.SAVE_ATTACHMENT);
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
	 * Notifies the banner callback on every scroll of the message.
	 */
	private static class BannerScrollListener implements ScrollRegistry.OnScrollListener
	{
		@NonNull
		private AdsOverlay.Releasable bannerCallback;

		BannerScrollListener(@NonNull AdsOverlay.Releasable bannerCallback)
		{
			this.bannerCallback = bannerCallback;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer host, int changedX, int changedY)
		{

			// The callback is released on every scroll, whatever the scroll distance, and the
			// listener stays registered afterwards.
			bannerCallback.release();

			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private class BannerRectProvider extends BannerVisibilityCallback
	{
		BannerRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter providerAdapter)
		{
			super(context, location, providerAdapter);
		}

		@Override
		void onBannerVisible(BannersAdapter.BannerHolder holder, RectF viewRect)
		{
			int heightOfMessage = messageContainer.getHeight();
			// Both vertical edges are clamped to the range from 0 to the message height; for a
			// message 500 high and a banner 100 high with bottom 560, the rectangle spans 460 to
			// 500.
			viewRect.set(bannerContainer.getLeft(),
					Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), heightOfMessage)),
					bannerContainer.getRight(),
					Math.max(0, Math.min(bannerContainer.getBottom(), heightOfMessage))
			);
		}
	}

	static class AnalyticsFlagEvaluator implements ru.pelraro.analytics.ParamEvaluator
	{
		private Pair<Boolean, String> evaluatedPair;
		private boolean hasFlag;

		public AnalyticsFlagEvaluator(Pair<Boolean, String> inputPair)
		{
			evaluatedPair = inputPair;
		}

		@Override
		public String evaluate(Object value)
		{
			// A value that is not a String causes a ClassCastException here.
			return evaluateFlag((String) value);
		}

		public String evaluateFlag(String value)
		{
			// Once set, the flag stays true, even if later evaluations see a false pair.
			if(evaluatedPair.first)
			{
				hasFlag = true;
			}
			return evaluatedPair.second;
		}

		public boolean isFlagged()
		{
			return hasFlag;
		}
	}

	private static class AdBannerHolder
	{
		@NonNull
		private final PublisherAdView adView;

		@NonNull
		private final ViewGroup adContainer;

		AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView)
		{
			this.adView = adView;
			// The container is inflated without a parent, so its own layout params are not applied
			// until it is added to a view.
			adContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);
			layoutAdView();
		}

		private void layoutAdView()
		{
			adView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			adContainer.addView(adView);
		}

		ViewGroup getContainer()
		{
			return adContainer;
		}

		PublisherAdView getAdView()
		{
			return adView;
		}

	}

	static class BannerAnalyticsEvaluator implements ru.pelraro.analytics.ParamEvaluator
	{
		private final boolean disabled;

		BannerAnalyticsEvaluator(Boolean adsAllowed)
		{
			// Throws NullPointerException when adsAllowed is null, because of auto-unboxing.
			disabled = !adsAllowed;
		}

		public boolean isDisabled()
		{
			return disabled;
		}

		@Override
		public String evaluate(Object value)
		{
			return evaluateBanner((String) value);
		}

		public String evaluateBanner(String value)
		{
			// The input value is ignored; the same constant is returned for every input.
			return "banner";
		}
	}

	// Holds the click listener for attachments: the default one or one bound to a single attach
	private class AttachClickHolder
	{
		private final View.OnClickListener defaultListener = new DefaultAttachClickListener();
		private View.OnClickListener currentListener = defaultListener;

		View.OnClickListener getListener()
		{
			return currentListener;
		}

		void reset()
		{
			currentListener = defaultListener;
		}

		void setAttach(Attach attach)
		{
			// Each call replaces the current listener with a new one bound to the given attach;
			// reset restores the shared default.
			currentListener = new AttachClickListener(attach);
		}
	}
}
