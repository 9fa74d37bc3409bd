/*
 * Builds HeaderInfo objects from each source a mail item can come from: loaded message content, a
 * new-mail push, a single message, a thread representation, or an existing header. Each public
 * factory fills a fresh builder's fields directly, chooses the IntentCreator that opening the item
 * will use, and then calls build(). Fields a source does not carry get fixed defaults, such as an
 * empty To, a null Cc or a send date of 0. The wrap methods copy an existing header and wrap the
 * new creator, together with that header, in an IntentCreatorWrapper.
 */
package ru.pelraro.mailbox.content.header;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.header.intent.IntentCreator;
import ru.pelraro.mailbox.content.header.intent.IntentCreatorWrapper;
import ru.pelraro.mailbox.content.header.intent.ReadCommonMessageIntentCreator;
import ru.pelraro.mailbox.content.header.intent.ReadFirstThreadMessageIntentCreator;
import ru.pelraro.mailbox.content.header.intent.ReadMessageIntentCreator;
import ru.pelraro.mailbox.content.header.intent.ReadThreadMessageIntentCreator;
import ru.pelraro.mailbox.content.header.intent.SearchIntentCreator;
import ru.pelraro.mailbox.content.header.intent.ViewThreadIntentCreator;
import ru.pelraro.util.push.NewMailPush;

/**
 * Instances live only inside the static factories; until a factory assigns them, fields keep Java
 * defaults (null, 0, false).
 */
public class HeaderInfoBuilder {
	private String mId;
	private String mSubject;
	private String mFrom;
	private String mTo;
	private String mCc;
	private MailItemTransactionCategory mMailCategory;
	private long mTime;
	private boolean mHasAttachments;
	private boolean mIsFlagged;
	private boolean mIsNew;
	private long mFolderId;
	private String mAccountName;
	private String mThreadId;
	private long mSendDate;
	private boolean mIsNewsletter;
	private boolean mIsComparableWithMailMessage;
	private boolean mSupportMailViewTabletLandscape;
	private boolean mHasMultipleMessages;
	private IntentCreator mIntentCreator;

	/**
	 * Arguments are positional in HeaderInfo constructor order, so swapping two of the same type,
	 * such as mFolderId and mSendDate (both long), would still compile but store wrong values.
	 */
	private HeaderInfo build() {
		return new HeaderInfo(mId, mSubject, mFrom, mTo, mCc, mMailCategory, mTime, mHasAttachments, mIsFlagged,
				mIsNew, mFolderId, mAccountName, mThreadId, mSendDate,
				mIsNewsletter, mIsComparableWithMailMessage, mSupportMailViewTabletLandscape, mHasMultipleMessages,
				mIntentCreator);
	}

	/**
	 * Message data comes from the freshly loaded content. List state that the content does not
	 * carry (category, flag, unread, folder, account and thread) is kept from the header the item
	 * was opened with, so oldHeader must be non-null.
	 */
	public static HeaderInfo createFromContent(MailMessageContent content, HeaderInfo oldHeader) {
		HeaderInfoBuilder builder = new HeaderInfoBuilder();
		builder.mId = content.getId();
		builder.mSubject = content.getSubject();
		builder.mFrom = content.getFromFull();
		builder.mTo = content.getTo();
		builder.mCc = content.getCC();
		builder.mMailCategory = oldHeader.getMailCategory();
		builder.mTime = content.getMillis();
		// Any non-zero attachment count, for example 3, sets the flag to true.
		builder.mHasAttachments = content.getAttachCount() != 0;
		builder.mIsFlagged = oldHeader.isFlagged();
		builder.mIsNew = oldHeader.isNew();
		builder.mFolderId = oldHeader.getFolderId();
		builder.mAccountName = oldHeader.getAccountName();
		builder.mThreadId = oldHeader.getThreadId();
		builder.mSendDate = content.getSendDate();
		// Newsletter is reset to false here rather than copied from oldHeader.
		builder.mIsNewsletter = false;
		builder.mIsComparableWithMailMessage = true;
		builder.mSupportMailViewTabletLandscape = true;
		builder.mHasMultipleMessages = false;
		builder.mIntentCreator = new ReadMessageIntentCreator();
		return builder.build();
	}

	/**
	 * A push has no recipient list, so To is empty and Cc is null. The item is always marked new
	 * and not flagged, and the send date is 0.
	 */
	public static HeaderInfo createFromPush(NewMailPush newMailPush) {
		HeaderInfoBuilder builder = new HeaderInfoBuilder();
		builder.mId = newMailPush.getMessageId();
		builder.mSubject = newMailPush.getSubject();
		builder.mFrom = newMailPush.getSender();
		builder.mTo = "";
		builder.mCc = null;
		builder.mMailCategory = newMailPush.getMailCategory();
		builder.mTime = newMailPush.getTimestamp();
		builder.mHasAttachments = newMailPush.hasAttachments();
		builder.mIsFlagged = false;
		builder.mIsNew = true;
		builder.mFolderId = newMailPush.getFolderId();
		builder.mAccountName = newMailPush.getProfileId();
		builder.mThreadId = newMailPush.getThreadId();
		builder.mSendDate = 0;
		builder.mIsNewsletter = false;
		builder.mIsComparableWithMailMessage = true;
		builder.mSupportMailViewTabletLandscape = true;
		// If the push has no thread id, the result is false whatever isThreadHasMultipleMessages
		// reports; the && also skips that call.
		builder.mHasMultipleMessages = newMailPush.getThreadId() != null && newMailPush.isThreadHasMultipleMessages();
		builder.mIntentCreator = new ReadMessageIntentCreator();
		return builder.build();
	}

	public static HeaderInfo createFromMessage(MailMessage mailMessage) {
		HeaderInfoBuilder builder = createMessageBuilder(mailMessage);
		builder.mIntentCreator = new ReadMessageIntentCreator();
		return builder.build();
	}

	/**
	 * Fills the same fields as createFromMessage; only the creator differs.
	 */
	public static HeaderInfo createFromCommonMessage(MailMessage mailMessage) {
		HeaderInfoBuilder builder = createMessageBuilder(mailMessage);
		builder.mIntentCreator = new ReadCommonMessageIntentCreator();
		return builder.build();
	}

	/**
	 * Shared filling for single-message headers. It leaves mIntentCreator null, so every caller
	 * must assign it before build().
	 */
	private static HeaderInfoBuilder createMessageBuilder(MailMessage mailMessage) {
		HeaderInfoBuilder builder = new HeaderInfoBuilder();
		builder.mId = mailMessage.getId();
		builder.mSubject = mailMessage.getSubject();
		builder.mFrom = mailMessage.getFrom();
		builder.mTo = "";
		builder.mCc = null;
		builder.mMailCategory = mailMessage.getTransactionCategory();
		// getDate must return non-null, or this throws NullPointerException.
		builder.mTime = mailMessage.getDate().getTime();
		builder.mHasAttachments = mailMessage.hasAttach();
		builder.mIsFlagged = mailMessage.isFlagged();
		builder.mIsNew = mailMessage.isUnread();
		builder.mFolderId = mailMessage.getFolderId();
		builder.mAccountName = mailMessage.getAccountName();
		builder.mThreadId = mailMessage.getMailThreadId();
		builder.mSendDate = mailMessage.getSendDate();
		builder.mIsNewsletter = mailMessage.isNewsletter();
		builder.mIsComparableWithMailMessage = true;
		builder.mSupportMailViewTabletLandscape = true;
		builder.mHasMultipleMessages = false;
		return builder;
	}

	/**
	 * A thread with exactly one actual message opens that message directly; any other count opens
	 * the thread view built from this representation.
	 */
	public static HeaderInfo createFromRepresentation(MailThreadRepresentation mailMessage) {
		HeaderInfoBuilder builder = createThreadBuilder(mailMessage);
		builder.mIntentCreator = hasOnlyOneMessage(mailMessage)
				? new ReadFirstThreadMessageIntentCreator()
				: new ViewThreadIntentCreator(mailMessage);
		return builder.build();
	}

	public static HeaderInfo createFromCommonRepresentation(MailThreadRepresentation mailMessage) {
		HeaderInfoBuilder builder = createThreadBuilder(mailMessage);
		builder.mIntentCreator = hasOnlyOneMessage(mailMessage)
				? new ReadCommonMessageIntentCreator()
				: new ViewThreadIntentCreator(mailMessage);
		return builder.build();
	}

	/**
	 * The header's id is the thread's last message id, while the thread id and account come from
	 * the underlying thread. The message count drives two flags: a count of 1 gives landscape
	 * support true and multiple messages false, while a count of 3 (or 0) gives false and true.
	 */
	private static HeaderInfoBuilder createThreadBuilder(MailThreadRepresentation mailMessage) {
		HeaderInfoBuilder builder = new HeaderInfoBuilder();
		builder.mId = mailMessage.getLastMessageId();
		builder.mSubject = mailMessage.getSubject();
		builder.mFrom = mailMessage.getFrom();
		builder.mTo = mailMessage.getTo();
		builder.mCc = mailMessage.getCC();
		builder.mMailCategory = mailMessage.getTransactionCategory();
		builder.mTime = mailMessage.getDate().getTime();
		builder.mHasAttachments = mailMessage.hasAttach();
		builder.mIsFlagged = mailMessage.isFlagged();
		builder.mIsNew = mailMessage.isUnread();
		builder.mFolderId = mailMessage.getFolderId();
		builder.mAccountName = mailMessage.getMailThread().getAccountName();
		builder.mThreadId = mailMessage.getMailThread().getId();
		// No send date is taken from a thread representation, so it is set to 0, as for pushes.
		builder.mSendDate = 0;
		builder.mIsNewsletter = mailMessage.isNewsletter();
		builder.mIsComparableWithMailMessage = false;
		builder.mSupportMailViewTabletLandscape = hasOnlyOneMessage(mailMessage);
		builder.mHasMultipleMessages = !hasOnlyOneMessage(mailMessage);
		return builder;
	}

	/**
	 * Same as wrapForReadThreadMessage, except the copied thread id is replaced afterwards by the
	 * given one.
	 */
	public static HeaderInfo wrapWithThreadId(HeaderInfo headerInfo, String threadId) {
		HeaderInfoBuilder builder = createWrapper(headerInfo, new ReadThreadMessageIntentCreator());
		builder.mThreadId = threadId;
		return builder.build();
	}

	public static HeaderInfo wrapForReadThreadMessage(HeaderInfo headerInfo) {
		return createWrapper(headerInfo, new ReadThreadMessageIntentCreator()).build();
	}

	/**
	 * The search and the searchAll flag go into the SearchIntentCreator that wraps the original
	 * header.
	 */
	public static HeaderInfo wrapWithSearchInfo(HeaderInfo headerInfo, MailboxSearch search, boolean searchAll) {
		return createWrapper(headerInfo, new SearchIntentCreator(search, searchAll)).build();
	}

	/**
	 * Copies every field unchanged. The original header's own creator is not copied; it stays
	 * reachable through the wrapper, which receives the whole header, so wrapping an already
	 * wrapped header nests wrappers.
	 */
	private static HeaderInfoBuilder createWrapper(HeaderInfo headerInfo, IntentCreator wrappedIntentCreator) {
		HeaderInfoBuilder builder = new HeaderInfoBuilder();
		builder.mId = headerInfo.getMailMessageId();
		builder.mSubject = headerInfo.getSubject();
		builder.mFrom = headerInfo.getFrom();
		builder.mTo = headerInfo.getTo();
		builder.mCc = headerInfo.getCc();
		builder.mMailCategory = headerInfo.getMailCategory();
		builder.mTime = headerInfo.getTime();
		builder.mHasAttachments = headerInfo.hasAttachments();
		builder.mIsFlagged = headerInfo.isFlagged();
		builder.mIsNew = headerInfo.isNew();
		builder.mFolderId = headerInfo.getFolderId();
		builder.mAccountName = headerInfo.getAccountName();
		builder.mThreadId = headerInfo.getThreadId();
		builder.mSendDate = headerInfo.getSendDate();
		builder.mIsNewsletter = headerInfo.isNewsletter();
		builder.mIsComparableWithMailMessage = headerInfo.isComparableWithMailMessage();
		builder.mSupportMailViewTabletLandscape = headerInfo.supportMailViewTabletLandscape();
		builder.mHasMultipleMessages = headerInfo.hasMultipleMessages();

		builder.mIntentCreator = new IntentCreatorWrapper(wrappedIntentCreator, headerInfo);
		return builder;
	}

	/**
	 * Only a count of exactly 1 qualifies, so a count of 0 is treated like a multi-message thread.
	 */
	private static boolean hasOnlyOneMessage(MailThreadRepresentation mailMessage) {
		return mailMessage.getMailThread().getActualMessagesCount() == 1;
	}
}
