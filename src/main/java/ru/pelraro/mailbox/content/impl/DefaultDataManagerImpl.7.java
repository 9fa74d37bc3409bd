package ru.pelraro.mailbox.content.impl;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import ru.pelraro.appwall.AdWallSection;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.LoadMyTargetAdsCommand;
import ru.pelraro.ConfigurationProvider;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource2;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailLoadCommand;
import ru.pelraro.mailbox.cmd.AppendScriptToMessageCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ShareFilesCommand;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCommand;
import ru.pelraro.mailbox.cmd.DatabaseDumpArchiveCommand;
import ru.pelraro.mailbox.cmd.MarkBannerInvisibleCommand2;
import ru.pelraro.mailbox.cmd.AttachmentsCommand;
import ru.pelraro.mailbox.cmd.attachments.MoveAttachCommand;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.AdvertisingPoolCommand;
import ru.pelraro.mailbox.cmd.database.DbCommandWrapper;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;
import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByMessageContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterItemDbCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.RefreshMoneyAttachesCommand;
import ru.pelraro.mailbox.cmd.LocalPushScheduleCommand;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.FindUncachedThumbnailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.cmd.Cancellable2;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SettingsUtil;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

	@Override
	public void markAsReadFolder(MailBoxFolder folder, final Callback<OnCompleteListener> callback) {
		// The read mark goes through the sync action queue rather than a direct write, so it is
		// recorded locally and synced later.
		SyncActionType actionType = SyncActionType.CHANGE_MAIL_FOLDER_MARK;
		// Clearing the unread flag on the single folder is what marks it read.
		FolderMarkParams params = FolderMarkParams.create(Collections.singletonList(folder), MarkOperation.UNREAD_UNSET);
		Command command = actionType.getSyncActionsFactory()
									.createAddSyncOperationCommand(getApplicationContext(), getMailboxContext(), params);
		// The listener is told of completion whatever the command result; no error is reported.
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void appendScriptToMessage(String reason,
									  final Callback<AppendScriptToMessageListener> callback) {
		Command command = new AppendScriptToMessageCommand(getApplicationContext(), reason);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result is taken to be the path String; a different type would throw
				// ClassCastException here.
				final String path = ((String) cmd.getResult());
				callback.handle(new Call<AppendScriptToMessageListener>() {
					@Override
					public void call(AppendScriptToMessageListener listener) {
						listener.onCompleted(path);
					}
				});
			}
		});
	}

	@Override
	public void getAdsParameters(final Callback<GetAdsParametersListener> callback) {
		Command command = new GetAdsParametersCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				Object result = cmd.getResult();
				// A null result passes null to the listener rather than an error, so onCompleted
				// must accept null parameters.
				final AdvertisingParameters data = result != null ? ((AsyncDbHandler.CommonResponse<AdvertisingParameters>) result).getItem() : null;
				callback.handle(new Call<GetAdsParametersListener>() {
					@Override
					public void call(GetAdsParametersListener listener) {
						listener.onCompleted(data);
					}
				});
			}
		});
	}

	@Override
	public void selectAttachMoney(int contentId,
								  final Callback<SelectAttachMoneyListener> callback) {
		Command command = new SelectAttachMoneyByMessageContent(getApplicationContext(),
				contentId);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				if (DatabaseCommand.statusOK(cmd.getResult())) {
					// The raw list is passed on unchecked; its element type is whatever the
					// command stored.
					final List list = ((AsyncDbHandler.CommonResponse) cmd.getResult()).getList();
					callback.handle(new Call<SelectAttachMoneyListener>() {
						@Override
						public void call(SelectAttachMoneyListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<SelectAttachMoneyListener>() {
						@Override
						public void call(SelectAttachMoneyListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public Cancellable2 makeDebugDataZipArchive(final Callback<MakeDebugDataListener> callback) {
		// Locale.US keeps the digits ASCII whatever the device locale, so the name stays a plain
		// file name, e.g. debug_information_2020_01_31_23_59_05.zip.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
		String fileName = "debug_information_" + dateFormat.format(new Date()) + ".zip";
		Command command = new DatabaseDumpArchiveCommand(getApplicationContext(), fileName);
		return submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result must be a CommandStatus.OK and the command must not be cancelled;
				// either failure, including a cancel through the returned Cancellable2, reports
				// onError.
				if (!cmd.isCancelled() && (cmd.getResult() instanceof CommandStatus.OK)) {
					final File zip = ((CommandStatus<File>) cmd.getResult()).getData();
					callback.handle(new Call<MakeDebugDataListener>() {
						@Override
						public void call(MakeDebugDataListener listener) {
							listener.onSuccess(zip);
						}
					});
				} else {
					callback.handle(new Call<MakeDebugDataListener>() {
						@Override
						public void call(MakeDebugDataListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void getFilter(String rule, String requestType,
						  final Callback<GetFilterListener> callback) {
		CommandParams<String, String> params = new CommandParams<>(rule, requestType);
		Command command = DbCommandWrapper.wrap(new GetFilterCommand(getApplicationContext(), params));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// The completed command is checked to be the wrapper around GetFilterCommand
				// before its result is cast to a CommonResponse of Filter; any mismatch goes to
				// onError instead of failing the cast.
				if (command instanceof DbCommandWrapper &&
						((DbCommandWrapper) command).getCommandClass().equals(GetFilterCommand.class) &&
						DatabaseCommand.statusOK(command.getResult())) {
					final Filter filter = ((AsyncDbHandler.CommonResponse<Filter>) command.getResult()).getItem();
					callback.handle(new Call<GetFilterListener>() {
						@Override
						public void call(GetFilterListener listener) {
							listener.onSuccess(filter);
						}
					});
				} else {
					callback.handle(new Call<GetFilterListener>() {
						@Override
						public void call(GetFilterListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void getFilters(String requestType, final Callback<GetFiltersListener> callback) {
		Command command = DbCommandWrapper.wrap(new GetFiltersCommand(getApplicationContext(), requestType));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Unlike getFilter and loadFolders, only the status is checked here; the wrapped
				// command class is not compared.
				if (DatabaseCommand.statusOK(command.getResult())) {
					final List list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
					callback.handle(new Call<GetFiltersListener>() {
						@Override
						public void call(GetFiltersListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<GetFiltersListener>() {
						@Override
						public void call(GetFiltersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void loadFolders(String whereClause,
							final Callback<LoadFoldersListener> callback) {
		Command command = DbCommandWrapper.wrap(new LoadFolderOrdered(getApplicationContext(), whereClause,
				"index"));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(final Command command) {
				// As in getFilter, the wrapped command class is confirmed to be LoadFolderOrdered
				// before the result is read as a folder list.
				if (command instanceof DbCommandWrapper &&
						((DbCommandWrapper) command).getCommandClass().equals(LoadFolderOrdered.class) &&
						DatabaseCommand.statusOK(command.getResult())) {
					final List list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
					callback.handle(new Call<LoadFoldersListener>() {
						@Override
						public void call(LoadFoldersListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<LoadFoldersListener>() {
						@Override
						public void call(LoadFoldersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void moveAttach(File attach, File destFile,
						   final Callback<MoveAttachListener> callback) {
		// The attachment is passed as a bare name plus parent directory path; a File with no
		// parent would make getParentFile return null and throw here, before any command runs.
		MoveAttachCommand.Params params = new MoveAttachCommand.Params(attach.getName(), attach.getParentFile().getAbsolutePath(),
				destFile);
		Command command = new MoveAttachCommand(getApplicationContext(), params);
		// The move runs inside an AttachmentsCommand, so the listener sees that wrapper; its
		// result is read as a CommandStatus of File.
		submitRequest(new AttachmentsCommand(command), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The cast comes before the status check; CommandStatusHelper.statusOK decides
				// whether getData is read.
				CommandStatus<File> cmdStatus = (CommandStatus<File>) cmd.getResult();
				if (CommandStatusHelper.statusOK(cmdStatus)) {
					final File file = cmdStatus.getData();
					callback.handle(new Call<MoveAttachListener>() {
						@Override
						public void call(MoveAttachListener listener) {
							listener.onSuccess(file);
						}
					});
				} else {
					callback.handle(new Call<MoveAttachListener>() {
						@Override
						public void call(MoveAttachListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void refreshMoneyAttaches(String money, String attaches) {
		Command command = new RefreshMoneyAttachesCommand(getApplicationContext(), getMailboxContext(), money, attaches);
		submitRequest(command);
	}

	@Override
	public void deleteFile(File file) {
		// A ShareFilesCommand is what deletes here; only the single given file is passed.
		Command command = new ShareFilesCommand(Collections.singletonList(file));
		submitRequest(command);
	}

	@Override
	public void scheduleLocalPushPolling() {
		// The current configuration is read at call time, so polling is scheduled with whatever
		// settings are active now.
		Configuration configuration = Locator.from(getApplicationContext())
												.locate(ConfigurationProvider.class).getConfiguration();
		Command command = new LocalPushScheduleCommand(getApplicationContext(), configuration);
		submitRequest(command);
	}

	@Override
	public void markBannersInvisible(AdvertisingBanner banner,
									 final Callback<OnCompleteListener> callback) {
		Command command = new MarkBannerInvisibleCommand2(getApplicationContext(), banner);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// Completion is reported whether or not the banner was marked.
				callback.handle(new Call<OnCompleteListener>() {

					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void insertAdvertisingUrl(AdsStatistic.ActionType actionType,
									 Collection<AdvertisingUrl> ads, final Callback<OnCompleteListener> callback) {
		Command command = InsertAdvertisingUrlCommand.create(getApplicationContext(), ads, actionType);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// Completion is reported whatever the insert result.
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void updateThumbnails(ThumbnailsRange range, final Callback<UpdateThumbnailsListener> callback) {
		Command command = new FindUncachedThumbnailsCommand(range);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result is cast straight to a List and passed on, so a null result reaches
				// onSuccess as null.
				final List list = (List) cmd.getResult();
				callback.handle(new Call<UpdateThumbnailsListener>() {
					@Override
					public void call(UpdateThumbnailsListener listener) {
						listener.onSuccess(list);
					}
				});
			}
		});
	}

	@Override
	public void loadThumbnails(int messagesCount, ThumbnailSource2 thumbSource,
							   final Callback<LoadThumbnailsListener> callback) {
		Command command = new ThumbnailLoadCommand(messagesCount, thumbSource);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// The result must be an ArrayList or the cast throws; a null result reaches
				// onSuccess as null.
				final ArrayList list = (ArrayList) command.getResult();
				callback.handle(new Call<LoadThumbnailsListener>() {
					@Override
					public void call(LoadThumbnailsListener listener) {
						listener.onSuccess(list);
					}
				});
			}
		});
	}

	@Override
	public void selectMailContent(String contentId,
								  final Callback<SelectMailContentListener> callback) {
		// Content is always requested as HTML for the active login.
		SelectMailContent.SelectMailContentParams params = new SelectMailContent.SelectMailContentParams(contentId,
				getActiveLogin(), SelectMailContent.ContentType.HTML);
		Command command = new SelectMailContent(getApplicationContext(), params);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				if (DatabaseCommand.statusOK(command.getResult())) {
					final MailMessageContent content = ((AsyncDbHandler.CommonResponse<MailMessageContent>) command.getResult()).getItem();
					callback.handle(new Call<SelectMailContentListener>() {
						@Override
						public void call(SelectMailContentListener listener) {
							listener.onSuccess(content);
						}
					});
				}
			}
		});
	}

	@Override
	public void loadMyTargetAds(List<AdWallSection> advertisingSections, final Callback<AppWallController.SectionsCallback> callback) {
		Command command = new LoadMyTargetAdsCommand(getApplicationContext(), advertisingSections);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				Object result = cmd.getResult();
				// A null result is handed on as a null section list; the listener has no separate
				// error path.
				final List sections = result != null ? (List) result : null;
				callback.handle(new Call<AppWallController.SectionsCallback>() {
					@Override
					public void call(AppWallController.SectionsCallback callback) {
						callback.onSectionsLoaded(sections);
					}
				});
			}
		});
	}

	@Override
	public void syncAdvertising(final Callback<OnCompleteListener> callback) {
		Command command = new SyncAdvertisingCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Completion is reported whatever the sync result.
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void markPushFiler(final PushFilter pushFilter, boolean state) {
		Command command = new MarkPushFilterItemDbCommand(getApplicationContext(),
				new MarkPushFilterDbCommand.Params(pushFilter, state));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// The notify URI ends in the filter id, appended already encoded, so observers of
				// that single item are told even if the database write failed, since the status is
				// not checked.
				Uri pushNotifyUri = PushFilterEntity.CONTENT_URI.buildUpon()
						.appendPath("push_filter_item")
						.appendEncodedPath(pushFilter.getId().toString())
						.build();
				postResourceChanged(pushNotifyUri);
				// Settings for every account are resent after each toggle, regardless of the
				// command result.
				SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
			}
		});
	}

	@Override
	public void markGroupPushFiler(final PushFilter pushFilter, boolean state) {
		Command command = new MarkGroupPushFilterDbCommand(getApplicationContext(),
				new MarkPushFilterDbCommand.Params(pushFilter, state));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Same as markPushFiler but under the group entity URI and the push_filter_group
				// path.
				Uri pushNotifyUri = PushGroupFilterEntity.CONTENT_URI.buildUpon()
						.appendPath("push_filter_group")
						.appendEncodedPath(pushFilter.getId().toString())
						.build();
				postResourceChanged(pushNotifyUri);
				SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
			}
		});
	}

	@Override
	public void dropMailCategory(String uid, boolean isNew) {
		SyncActionType type = SyncActionType.DROP_MAIL_CATEGORY;
		// The category drop is queued as a sync operation for the current mailbox context and gets
		// no completion callback.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.DropCategoryParams(isNew, uid));
		submitRequest(command);
	}

	@Override
	public void changeMetaThreadCategory(long messageId, String uid, boolean isVisible) {
		SyncActionType type = SyncActionType.CHANGE_MAIL_META_THREAD;
		// Queued as a sync operation with no completion callback.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.ChangeMetaThreadParams(messageId, uid, isVisible));
		submitRequest(command);
	}

	@Override
	public void changeTransactionCategory(MailItemTransactionCategory category, String uid,
										  boolean isCustomized) {
		SyncActionType type = SyncActionType.CHANGE_MAIL_TRANSACTION_CATEGORY;
		// Queued as a sync operation with no completion callback.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.ChangeMailCategoryParams (category, isCustomized, uid));
		submitRequest(command);
	}

	@Override
	public void loadFilters(final Callback<LoadFiltersListener> callback) {
		Command command = new LoadFiltersDbCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				if (DatabaseCommand.statusOK(command.getResult())) {
					// The response object, not an item or list, carries the FilterAccessor.
					final FilterAccessor accessor = ((AsyncDbHandler.CommonResponse<FilterAccessor>) command.getResult()).getObj();
					callback.handle(new Call<LoadFiltersListener>() {
						@Override
						public void call(LoadFiltersListener listener) {
							listener.onSuccess(accessor);
						}
					});
				} else {
					callback.handle(new Call<LoadFiltersListener>() {
						@Override
						public void call(LoadFiltersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void loadServerAds(AdvertisingContentInfo contentInfo,
							  final Callback<LoadServerAdsListener> callback) {
		// The chunk request is wrapped by AdvertisingPoolCommand, so the status read below is the
		// wrapper's result.
		Command command = AdvertisingPoolCommand.wrap(new GetNewAdvertisingChunkCommand(getApplicationContext(), contentInfo));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				Object result = command.getResult();
				if (CommandStatusHelper.statusOK(command.getResult())) {
					// On an OK status the payload is taken to be ServerAdsContent.
					final ServerAdsContent configuration = (ServerAdsContent) ((CommandStatus.OK) result).getData();
					callback.handle(new Call<LoadServerAdsListener>() {
						@Override
						public void call(LoadServerAdsListener listener) {
							listener.onSuccess(configuration);
						}
					});
				} else if (result instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
					callback.handle(new Call<LoadServerAdsListener>() {
						@Override
						public void call(LoadServerAdsListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}
}
