/*
 * Loads one message's content as a chain of commands: a local database select first, and the
 * mailbox transport second. Each finished command's result is handled in onExecuteCommand and
 * becomes the next command. A hit with no formatted HTML, when formatted HTML is wanted, adds a
 * formatting step. Any other hit ends OK, and a clean miss loads the content from the transport.
 * Loaded content is inserted and then selected again. A body-less reply gets one reload, a missing
 * message has its notification cleared and its local copy deleted, and other failures set an error
 * and queue an error report.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteMessageCommand;
import ru.pelraro.mailbox.cmd.database.FormatMessageContentCommand;
import ru.pelraro.mailbox.cmd.database.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

@LogConfig(logLevel = Level.V, logTag = "GetMailMessageCmd")
public class GetMailMessageCommand extends CommandRequestFactory {

	private static final Log log = Log.getLog(GetMailMessageCommand.class);

	private final String messageId;
	private final String folderId;

	private final RequestInitiator initiator;

	private final List<SelectMailContent.ContentType> contentTypes;
	/**
	 * Counts reloads after a NO_BODY reply. A reload is allowed only while this is below 1, so
	 * there is at most one retry.
	 */
	private int retryCount = 0;
	/**
	 * Content from a successful load, kept so the select added after a successful insert can be
	 * given it.
	 */
	private MailMessageContent content;

	/**
	 * The transport command of the latest load, matched by identity in onExecuteCommand. A retry
	 * replaces it.
	 */
	private Command<?, ?> loadContentCommand;

	public GetMailMessageCommand(Context context, MailboxContext mailboxContext, MailContentParams param, RequestInitiator initiator) {
		super(context, mailboxContext);
		messageId = param.getMessageId();
		folderId = param.getFolderId();
		this.initiator = initiator;
		// A fixed-size list over the copy from getContentTypes, used only for the contains and
		// isEmpty checks in handleSelectContent.
		contentTypes = Arrays.asList(param.getContentTypes());

		// The first step is always a local database select for the requested content types.
		addCommand(new SelectMailContent(mContext, new SelectMailContent.SelectMailContentParams(messageId, folderId, param.getContentTypes())));
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(Command<?, T> cmd, CommandExecutors pools) {
		T res = super.onExecuteCommand(cmd, pools);
		// The formatting command's own result becomes the group result whatever was returned, so
		// this test comes before the null check below.
		if (cmd instanceof FormatMessageContentCommand) {
			setResult(cmd.getResult());
		} else {
			// A null result from any other command is treated as empty: it ends with
			// EMPTY_RESULT_ERROR and queues an error report.
			if (res == null) {
				setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
				reportLoadError(getResult());
			} else {
				if (cmd instanceof SelectMailContent) {
					handleSelectContent((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) res);
				} else if (cmd == loadContentCommand) {
					handleLoadResult(cmd, res);
				} else if (cmd instanceof InsertMailContentCommand) {
					handleInsertResult((AsyncDbHandler.CommonResponse<MailMessage, String>) res);
				}
			}
		}
		return res;
	}

	private void handleSelectContent(AsyncDbHandler.CommonResponse<MailMessageContent, Integer> res) {
		MailMessageContent content = res.getItem();
		log.d("handleSelectMailContent isEmpty=" + (content != null));
		if (content != null) {
			boolean isEmpty = TextUtils.isEmpty(content.getFormattedBodyHtml());
			// An empty type list counts as asking for everything, so formatted HTML is then
			// required too.
			boolean isFormattedRequired = contentTypes.contains(SelectMailContent.ContentType.FORMATTED_HTML) || contentTypes.isEmpty();
			if (isEmpty && isFormattedRequired) {
				addCommand(new FormatMessageContentCommand(getContext(), content, folderId));
			}
			else {
				onSetStatusFromExecutedCommand(new CommandStatus.OK<>(content));
			}
		} else if (!res.isFailed() && res.getCount() == 0) {
			loadMessageContent();
		}
	}

	private void loadMessageContent() {
		// The load command is kept in loadContentCommand before it is queued, so its result can be
		// recognized by identity.
		loadContentCommand = getMailboxContext().getTransport().createLoadMessageContentCommand(mContext, getMailboxContext(), messageId, initiator);
		addCommand(loadContentCommand);
	}

	private <T> void handleLoadResult(Command<?, T> cmd, T res) {
		if (CommandStatusHelper.statusOK(res)) {
			storeContent((CommandStatus.OK<MailMessageContent>) res);
		} else if (res instanceof MailCommandStatus.NO_BODY && retryCount < 1) {
			retryLoad();
		} else if (cmd.getResult() instanceof MailCommandStatus.NO_MSG) {
			handleNoMessage(cmd);
		} else {
			setResult(new CommandStatus.ERROR<MailMessageContent>());
			reportLoadError(getResult());
		}
	}

	private void reportLoadError(Object result) {
		// The report combines details taken from the failing result with information built from
		// the context.
		SendErrorReportCommand.Params filler = new SendErrorReportCommand.Params("cannot_load_message_content", "Not loaded message", ErrorInfoBuilder.combine(ErrorInfoBuilder.fromResult(result), ErrorInfoBuilder.build(getContext())));
		addCommand(new SendErrorReportCommand(getContext(), filler));
	}

	private void handleInsertResult(AsyncDbHandler.CommonResponse<MailMessage, String> res) {
		if (res.isFailed()) {
			setResult(new CommandStatus.ERROR<MailMessage>());
			reportLoadError(getResult());
		} else {
			// After a successful insert, the content is selected again by message id and login and
			// is passed the loaded content. The group result is set to OK before that select runs.
			addCommand(new SelectMailContent(mContext, new SelectMailContent.SelectMailContentParams(messageId, getLogin()), content));
			setResult(new CommandStatus.OK<MailMessage>());
		}
	}

	private void storeContent(CommandStatus.OK<MailMessageContent> res) {
		// Keeps the loaded data and takes the OK status as this group's status. It then queues the
		// database insert, whose response handleInsertResult receives.
		content = res.getData();
		onSetStatusFromExecutedCommand(res);
		addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.Params(res.getData())));
	}

	private void retryLoad() {
		retryCount++;
		loadMessageContent();
	}

	private <T> void handleNoMessage(Command<?, T> cmd) {
		// NO_MSG carries the account and the message ids. The notification is cleared with them
		// before the local delete is queued.
		CommandParams<String> params = ((MailCommandStatus.NO_MSG)cmd.getResult()).getData();
		ClearNotificationParams clearNotificationParams = new ClearNotificationParams.Builder(params.getAccount())
				.setMessageIds(params.getParams())
				.build();
		NotificationHandler.from(getContext()).clearNotification(clearNotificationParams);
		addCommand(new DeleteMessageCommand(mContext, new CommandParams<String>(params.getParams(), params.getAccount())));
	}

	/**
	 * Parameters for the constructor. Equality and hash code cover both ids and the content-type
	 * array, compared element by element.
	 */
	public static class MailContentParams {
		private final String messageId;
		private final String folderId;
		private final SelectMailContent.ContentType[] contentTypes;

		public MailContentParams(String messageId, String folderId, SelectMailContent.ContentType... types) {
			this.messageId = messageId;
			this.folderId = folderId;
			contentTypes = types;
		}

		public String getFolderId() {
			return folderId;
		}

		public String getMessageId() {
			return messageId;
		}

		public SelectMailContent.ContentType[] getContentTypes() {
			// Returns a copy, so changes made by a caller never reach the stored array.
			return Arrays.copyOf(contentTypes, contentTypes.length);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MailContentParams that = (MailContentParams) o;

			if (folderId != null ? !folderId.equals(that.folderId) : that.folderId != null) return false;
			if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null) return false;
			return Arrays.equals(contentTypes, that.contentTypes);
		}

		@Override
		public int hashCode() {
			int result = folderId != null ? folderId.hashCode() : 0;
			result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
			result = 31 * result + Arrays.hashCode(contentTypes);
			return result;
		}
	}
}
