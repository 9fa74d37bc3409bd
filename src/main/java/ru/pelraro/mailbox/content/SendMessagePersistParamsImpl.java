/*
 * Stores the parameters of one outgoing mail message as a database row through ORMLite
 * annotations: addresses, subject, plain and HTML bodies, send type, reason and state, dates, a
 * set of linked-message fields and child rows for attachments, removed attachment indexes and
 * money attachments. Attachments live in one collection of AttachPersistInfo rows, each tagged
 * with a category. createAttachmentsEditor splits that collection by category into an
 * AttachmentsEditor.State, and saveAttachmentsEditorState merges an edited state back, replacing
 * the child collections. The copy constructor deep-copies the child collections and points every
 * copied child at the new parent, so a copy can be saved without moving children away from the
 * source.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.utils.RandomIdGenerator;

/**
 * The annotation repeats the literal held by TABLE_NAME, so the two must be changed together for
 * code using the constant to reach the same table.
 */
@DatabaseTable(tableName = "send_message_persist_parameters")
public class SendMessagePersistParamsImpl implements BaseColumns, Serializable, Identifier<Long>, SendMessageParams, Copyable<SendMessagePersistParamsImpl> {

    /**
     * These constants supply the column names in the annotations below; changing a value renames
     * the column in the schema, and rows stored under the old name are no longer read into the
     * field.
     */
    public static final String TABLE_NAME = "send_message_persist_parameters";
    public static final String COL_NAME_GENERATED_PARAM_ID = "generated_param_id";
    public static final String COL_NAME_BUNDLE_MESSAGE_ID = "bundle_message_id";
    public static final String COL_NAME_SENDING_MODE_MESSAGE_ID = "sending_mode_message_id";
    public static final String COL_NAME_MESSAGE_BODY_PLAIN = "message_body_plain";
    public static final String COL_NAME_MESSAGE_BODY_HTML = "message_body_html";
    public static final String COL_NAME_MESSAGE_SUBJECT = "subject";
    public static final String COL_NAME_CC = "cc";
    public static final String COL_NAME_BCC = "bcc";
    public static final String COL_NAME_TO = "to";
    public static final String COL_NAME_HAS_INLINE_ATTACHES = "has_inline_attaches";
    public static final String COL_NAME_FROM = "from";
    public static final String COL_NAME_SEND_MESSAGE_TYPE = "send_message_type";
    public static final String COL_NAME_SEND_MESSAGE_REASON = "send_message_reason";
    public static final String COL_NAME_REMOVED_ATTACHES_INDEXES = "removed_attache_indexes";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_ATTACHMENTS = "attachments";
    /**
     * This is the name of the index built on the account column, not a column name.
     */
    public static final String ACCOUNT_INDEX = "send_message_persist_account_index";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_SENDING_ERROR_MESSAGE = "sending_error_message";
    public static final String COL_NAME_SEND_DATE = "send_date";
    public static final String COL_NAME_CREATE_DATE = "create_date";
    public static final String COL_NAME_LINKED_ATTACH_META = "linked_attach_meta";
    public static final String COL_NAME_LINKED_CC = "linked_cc";
    public static final String COL_NAME_LINKED_BCC = "linked_bcc";
    public static final String COL_NAME_LINKED_TO = "linked_to";
    public static final String COL_NAME_LINKED_HTML_BODY = "linked_html_body";
    public static final String COL_NAME_LINKED_DATE = "linked_date";
    public static final String COL_NAME_LINKED_FROM_FULL = "linked_from";
    public static final String COL_NAME_LINKED_FROM_SHORT = "linked_from_short";
    public static final String COL_NAME_HTML_BODY_FACTORY = "html_body_factory";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";
    public static final String COL_NAME_LINKED_SUBJ = "linked_subj";
    public static final String COL_NAME_LINKED_HTML_BODY_PLAIN = "linked_html_body_plain";
    public static final String COL_NAME_OUTGOING_MONEY = "money_attaches";
    public static final String COL_NAME_ERROR_ID_STATUS = "_id_error_status";

    /**
     * Each eager foreign collection starts as an immutable empty list for objects built in code;
     * ORM loading replaces it, and saveAttachmentsEditorState replaces it with a mutable list
     * before adding, since add on this empty list would throw UnsupportedOperationException.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_ATTACHMENTS)
    private Collection<AttachPersistInfo> mAttachInfos = Collections.emptyList();

    /**
     * Holds the removed attachment positions as child rows; createAttachmentsEditor turns them
     * into plain integers and saveAttachmentsEditorState turns integers back into new child rows.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_REMOVED_ATTACHES_INDEXES)
    private Collection<RemovedAttachedFileIndex> mRemovedAttachedFileIndexes = Collections.emptyList();

    /**
     * Money attachments are filtered by convertMoney on save, so this collection holds at most one
     * element once saveAttachmentsEditorState has run.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_OUTGOING_MONEY)
    private Collection<AttachMoney> mAttachMoneys = Collections.emptyList();

    /**
     * Assigned by the database on insert; objects not yet stored keep 0, and the copy constructor
     * carries it over so a copy refers to the same row.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;
    @DatabaseField(columnName = COL_NAME_GENERATED_PARAM_ID)
    private String mGeneratedParamId;
    @DatabaseField(columnName = COL_NAME_BUNDLE_MESSAGE_ID)
    private String mBundleMessageId;
    @DatabaseField(columnName = COL_NAME_SENDING_MODE_MESSAGE_ID)
    private String mSendingModeMessageId;
    @DatabaseField(columnName = COL_NAME_MESSAGE_BODY_PLAIN)
    private String mMessageBodyPlain;
    @DatabaseField(columnName = COL_NAME_MESSAGE_BODY_HTML)
    private String mMessageBodyHtml;
    @DatabaseField(columnName = COL_NAME_MESSAGE_SUBJECT)
    private String mSubject;
    @DatabaseField(columnName = COL_NAME_CC)
    private String mCc;
    @DatabaseField(columnName = COL_NAME_BCC)
    private String mBcc;
    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;
    @DatabaseField(columnName = COL_NAME_HAS_INLINE_ATTACHES)
    private boolean mHasInlineAttaches;
    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;
    @DatabaseField(columnName = COL_NAME_ERROR_ID_STATUS)
    private String mIdErrorStatus;
    /**
     * Enums in this class are stored by constant name, so renaming a constant leaves existing rows
     * holding the old name.
     */
    @DatabaseField(columnName = COL_NAME_SEND_MESSAGE_TYPE, dataType = DataType.ENUM_STRING)
    private SendMessageType mSendMessageType;
    @DatabaseField(columnName = COL_NAME_SEND_MESSAGE_REASON, dataType = DataType.ENUM_STRING)
    private SendMessageReason mSendMessageReason;
    /**
     * The login is stored in the account column and indexed, and convertMoney stamps it onto every
     * money attachment it keeps.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, indexName = ACCOUNT_INDEX)
    private String mLogin;
    /**
     * The column default is used only for rows written without the column; a new object has null
     * state until setState is called.
     */
    @DatabaseField(columnName = COL_NAME_STATE, dataType = DataType.ENUM_STRING, defaultValue = "PENDING")
    private SendMessageState mState;
    /**
     * Both dates stay 0 until set and take part in equals and hashCode.
     */
    @DatabaseField(columnName = COL_NAME_SEND_DATE)
    private long mSendDate;
    @DatabaseField(columnName = COL_NAME_CREATE_DATE)
    private long mCreateDate;
    @DatabaseField(columnName = COL_NAME_LINKED_ATTACH_META)
    private String mLinkedAttachMetadata;
    @DatabaseField(columnName = COL_NAME_LINKED_BCC)
    private String mLinkedBcc;
    @DatabaseField(columnName = COL_NAME_LINKED_CC)
    private String mLinkedCC;
    @DatabaseField(columnName = COL_NAME_LINKED_DATE)
    private long mLinkedDate;
    /**
     * The short form lives in the linked_from_short column, while mLinkedFromFull below is stored
     * in the column named linked_from.
     */
    @DatabaseField(columnName = COL_NAME_LINKED_FROM_SHORT)
    private String mLinkedFrom;
    @DatabaseField(columnName = COL_NAME_LINKED_FROM_FULL)
    private String mLinkedFromFull;
    @DatabaseField(columnName = COL_NAME_LINKED_HTML_BODY)
    private String mLinkedHtmlBody;
    @DatabaseField(columnName = COL_NAME_LINKED_HTML_BODY_PLAIN)
    private String mLinkedHtmlBodyPlain;
    @DatabaseField(columnName = COL_NAME_HTML_BODY_FACTORY)
    private String mHtmlBodyFactory;
    @DatabaseField(columnName = COL_NAME_LINKED_TO)
    private String mLinkedTo;
    @DatabaseField(columnName = COL_NAME_LINKED_SUBJ)
    private String mLinkedSubject;

    @DatabaseField(columnName = COL_NAME_SENDING_ERROR_MESSAGE)
    private String mSendingErrorMessage;

    /**
     * The field initializer applies to new objects, the column default to rows stored without the
     * column; that default names no constant, so it reads back as the unknown-name constant.
     */
    @DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY, dataType = DataType.ENUM_STRING, defaultValue = "no_categories",
            unknownEnumName = "NO_CATEGORIES")
    private MailItemTransactionCategory mTransactionCategory = MailItemTransactionCategory.NO_CATEGORIES;

    /**
     * Factory for new outgoing messages. Unlike the no-argument constructor, which the ORM needs
     * for loading rows, it fills mGeneratedParamId with the result of RandomIdGenerator.generate(8).
     */
    public static SendMessagePersistParamsImpl createInstance() {
        SendMessagePersistParamsImpl persistParameters = new SendMessagePersistParamsImpl();
        persistParameters.mGeneratedParamId = RandomIdGenerator.generate(8);
        return persistParameters;
    }

    /**
     * Used by the ORM to load rows; unlike createInstance it leaves mGeneratedParamId null and all
     * collections empty and immutable.
     */
    public SendMessagePersistParamsImpl() {
    }

    /**
     * Strings and enums are shared with the source, while the three child collections are
     * deep-copied through copyCollection so that edits to copied children leave the source's
     * children unchanged.
     */
    public SendMessagePersistParamsImpl(SendMessagePersistParamsImpl source) {
        this._id = source._id;
        this.mGeneratedParamId = source.mGeneratedParamId;
        this.mBundleMessageId = source.mBundleMessageId;
        this.mSendingModeMessageId = source.mSendingModeMessageId;
        this.mMessageBodyPlain = source.mMessageBodyPlain;
        this.mMessageBodyHtml = source.mMessageBodyHtml;
        this.mSubject = source.mSubject;
        this.mCc = source.mCc;
        this.mBcc = source.mBcc;
        this.mTo = source.mTo;
        this.mHasInlineAttaches = source.mHasInlineAttaches;
        this.mFrom = source.mFrom;
        this.mIdErrorStatus = source.mIdErrorStatus;
        this.mSendMessageType = source.mSendMessageType;
        this.mSendMessageReason = source.mSendMessageReason;
        this.mLogin = source.mLogin;
        this.mState = source.mState;
        this.mSendDate = source.mSendDate;
        this.mCreateDate = source.mCreateDate;
        this.mLinkedAttachMetadata = source.mLinkedAttachMetadata;
        this.mLinkedBcc = source.mLinkedBcc;
        this.mLinkedCC = source.mLinkedCC;
        this.mLinkedDate = source.mLinkedDate;
        this.mLinkedFrom = source.mLinkedFrom;
        this.mLinkedFromFull = source.mLinkedFromFull;
        this.mLinkedHtmlBody = source.mLinkedHtmlBody;
        this.mLinkedHtmlBodyPlain = source.mLinkedHtmlBodyPlain;
        this.mHtmlBodyFactory = source.mHtmlBodyFactory;
        this.mLinkedTo = source.mLinkedTo;
        this.mLinkedSubject = source.mLinkedSubject;
        this.mTransactionCategory = source.mTransactionCategory;
        // copyCollection returns null for a null source, which is why each copied collection is
        // checked before the loop.
        this.mAttachInfos = copyCollection(source.mAttachInfos);
        if(mAttachInfos != null) {
            for (AttachPersistInfo attachPersistInfo : mAttachInfos) {
                // Each copied child is pointed at this object, so saving the copy writes children
                // linked to it instead of the source.
                attachPersistInfo.setSendMessagePersistParams(this);
            }
        }
        this.mRemovedAttachedFileIndexes = copyCollection(source.mRemovedAttachedFileIndexes);
        if(mRemovedAttachedFileIndexes != null) {
            for (RemovedAttachedFileIndex index : mRemovedAttachedFileIndexes) {
                index.setSendMessagePersistParams(this);
            }
        }
        // The money collection may become null here if the source's was null, and
        // createAttachmentsEditor then fails when it wraps it in a new ArrayList.
        this.mAttachMoneys = copyCollection(source.mAttachMoneys);
        if (mAttachMoneys != null) {
            for (AttachMoney money : mAttachMoneys) {
                money.setPersistParams(this);
            }
        }
    }

    @Override
    public Long getId() {
        return _id;
    }

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    @Override
    public void setId(Long id) {
        _id = id;
    }

    /**
     * There is no setter; the value comes only from createInstance, the copy constructor or ORM
     * loading.
     */
    @Override
    public String getGeneratedParamId() {
        return mGeneratedParamId;
    }

    @Override
    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    public void setBundleMessageId(String bundleMessageId) {
        mBundleMessageId = bundleMessageId;
    }

    @Override
    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public void setSendingModeMessageId(String sendingModeMessageId) {
        mSendingModeMessageId = sendingModeMessageId;
    }

    @Override
    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public void setMessageBodyPlain(String messageBodyPlain) {
        mMessageBodyPlain = messageBodyPlain;
    }

    @Override
    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public void setMessageBodyHtml(String messageBodyHtml) {
        mMessageBodyHtml = messageBodyHtml;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    @Override
    public boolean isHasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        this.mHasInlineAttaches = hasInlineAttaches;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    @Override
    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    public void setSendMessageType(SendMessageType sendMessageType) {
        this.mSendMessageType = sendMessageType;
    }

    @Override
    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }

    public void setSendMessageReason(SendMessageReason sendMessageReason) {
        this.mSendMessageReason = sendMessageReason;
    }

    /**
     * Returns the live collection, so a caller's changes alter this object and its equality.
     */
    @Override
    public Collection<AttachPersistInfo> getAttachInfos() {
        return mAttachInfos;
    }

    @Override
    public Collection<RemovedAttachedFileIndex> getRemovedAttachedFileIndexes() {
        return mRemovedAttachedFileIndexes;
    }

    /**
     * Returns the live collection, which can be null only on a copy made from a source whose money
     * collection was null.
     */
    public Collection<AttachMoney> getMoneyAttaches() {
        return mAttachMoneys;
    }

    @Override
    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    @Override
    public SendMessageState getState() {
        return mState;
    }

    public void setState(SendMessageState state) {
        mState = state;
    }

    /**
     * Each category is pulled from mAttachInfos with a full scan, and the arguments must stay in
     * the order the State constructor expects; ADDED and UPLOAD_TO_CLOUD rows merge into one added
     * list with their upload types restored, and the money list is copied into a new ArrayList.
     */
    @Override
    public AttachmentsEditor createAttachmentsEditor() {
        AttachmentsEditor.State attachedFilesState = new AttachmentsEditor.State(
            convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.INITIAL)),
            convertIndexObjectsToIndexIntegers(mRemovedAttachedFileIndexes),
            convertAddedAttachInfosToAttachEntries(),
            convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.REMOVED)),
            convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.EXISTING_ON_SERVER)),
            convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.INLINE)),
            new ArrayList<>(getMoneyAttaches()));
        // The editor receives the freshly built state, so editing the editor does not change this
        // object until saveAttachmentsEditorState is called.
        return new AttachmentsEditor(attachedFilesState);
    }

    @Override
    public long getSendDate() {
        return mSendDate;
    }

    public void setSendDate(long sendDate) {
        mSendDate = sendDate;
    }

    public void setCreateDate(long value) {
        mCreateDate = value;
    }

    public long getCreateDate() {
        return mCreateDate;
    }

    /**
     * Replaces all three child collections with new objects built from the state; the previous
     * AttachPersistInfo and index objects are no longer referenced here.
     */
    public void saveAttachmentsEditorState(AttachmentsEditor.State state) {
        // This assignment must come first because it supplies the mutable ArrayList that the
        // following addAll calls append to, in the order INITIAL, INLINE, added,
        // EXISTING_ON_SERVER, REMOVED.
        mAttachInfos = convertAttachEntriesToAttachInfos(state.getInitialAttacheEntries(), AttachPersistInfo.Category.INITIAL);
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getInlineAttachments(), AttachPersistInfo.Category.INLINE));
        mRemovedAttachedFileIndexes = convertIndexIntegersToIndexObjects(state.getRemovedAttachedFileIndexes());
        mAttachInfos.addAll(convertAddedAttachEntriesToAttachInfos(state));
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getAttachmentDescriptionsExistingOnServer(), AttachPersistInfo.Category.EXISTING_ON_SERVER));
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getRemovedAttachments(), AttachPersistInfo.Category.REMOVED));
        // Runs last, so if convertMoney throws, the attachments and removed indexes have already
        // been replaced while the old money collection remains.
        mAttachMoneys = convertMoney(state.getAttachMoneys());
    }

    /**
     * Keeps only money attachments in state NEW or SENT and changes the kept objects in place,
     * setting this object as parent and mLogin as account, so setLogin must have been called
     * before saving for the right account to be stored.
     */
    private Collection<AttachMoney> convertMoney(Collection<AttachMoney> money) {
        Collection<AttachMoney> convertedMoney = new ArrayList<>(1);
        for (AttachMoney attachMoney: money) {
            AttachMoney.State state = attachMoney.getState();
            // Example: states NEW, then one neither NEW nor SENT, then SENT keep two entries, and
            // the size check below throws.
            if (state == AttachMoney.State.NEW || state == AttachMoney.State.SENT) {
                attachMoney.setPersistParams(this);
                attachMoney.setAccount(mLogin);
                convertedMoney.add(attachMoney);
            }
        }
        // More than one kept transaction is rejected with IllegalStateException; a null input
        // collection fails earlier in the loop with NullPointerException.
        if (convertedMoney.size() > 1) {
            throw new IllegalStateException("only one transaction is allowed");
        }
        return convertedMoney;
    }

    /**
     * DEFAULT uploads become ADDED rows and CLOUD uploads become UPLOAD_TO_CLOUD rows; entries
     * with any other upload type, null included, are left out of the result.
     */
    private ArrayList<AttachPersistInfo> convertAddedAttachEntriesToAttachInfos(AttachmentsEditor.State state) {
        ArrayList<AttachPersistInfo> result = new ArrayList<>();
        if (state.getAddedAttachments() != null) {
            List<MailAttacheEntry> defaultUploadAttaches = new ArrayList<>();
            List<MailAttacheEntry> cloudUploadAttaches = new ArrayList<>();
            for (MailAttacheEntry attache : state.getAddedAttachments()) {
                if (attache.getUploadType() == UploadType.DEFAULT) {
                    defaultUploadAttaches.add(attache);
                } else if (attache.getUploadType() == UploadType.CLOUD) {
                    cloudUploadAttaches.add(attache);
                }
            }
            // All default entries come before all cloud ones, so input cloud A, default B yields B
            // as ADDED, then A as UPLOAD_TO_CLOUD, and the editor later sees that order.
            result.addAll(convertAttachEntriesToAttachInfos(defaultUploadAttaches, AttachPersistInfo.Category.ADDED));
            result.addAll(convertAttachEntriesToAttachInfos(cloudUploadAttaches, AttachPersistInfo.Category.UPLOAD_TO_CLOUD));
        }
        return result;
    }

    /**
     * A null list yields an empty result; each new info gets this object as parent and the given
     * category before it is returned.
     */
    private ArrayList<AttachPersistInfo> convertAttachEntriesToAttachInfos(List<MailAttacheEntry> fileDescriptions, AttachPersistInfo.Category category) {
        ArrayList<AttachPersistInfo> result = new ArrayList<>();
        if (fileDescriptions != null) {
            for (MailAttacheEntry fileDescription : fileDescriptions) {
                AttachPersistInfo attachInfo = new AttachPersistInfo(fileDescription);
                attachInfo.setSendMessagePersistParams(this);
                attachInfo.setCategory(category);
                result.add(attachInfo);
            }
        }
        return result;
    }

    /**
     * The upload type of each entry is set from the row's category, ADDED to DEFAULT and
     * UPLOAD_TO_CLOUD to CLOUD, mirroring convertAddedAttachEntriesToAttachInfos.
     */
    private ArrayList<MailAttacheEntry> convertAddedAttachInfosToAttachEntries() {
        ArrayList<MailAttacheEntry> result = new ArrayList<>();

        List<MailAttacheEntry> defaultEntries = convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.ADDED));
        for (MailAttacheEntry defaultEntry : defaultEntries) {
            defaultEntry.setUploadType(UploadType.DEFAULT);
        }
        result.addAll(defaultEntries);

        List<MailAttacheEntry> cloudEntries = convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.UPLOAD_TO_CLOUD));
        for (MailAttacheEntry cloudEntry : cloudEntries) {
            cloudEntry.setUploadType(UploadType.CLOUD);
        }
        result.addAll(cloudEntries);

        return result;
    }

    /**
     * A null collection yields an empty list, and each element is turned into an entry by
     * getEntry.
     */
    private ArrayList<MailAttacheEntry> convertAttachInfosToAttachEntries(Collection<AttachPersistInfo> fileDescriptions) {
        ArrayList<MailAttacheEntry> result = new ArrayList<>();
        if (fileDescriptions != null) {
            for (AttachPersistInfo fileDescription : fileDescriptions) {
                result.add(getEntry(fileDescription));
            }
        }
        return result;
    }

    /**
     * The row's source type builds the entry, which is wrapped only when both scaling values are
     * set: scale factor 2 with scaled size 1000 wraps, while factor 2 with size 0, or factor 1,
     * returns the plain entry.
     */
    private MailAttacheEntry getEntry(AttachPersistInfo attachPersistInfo) {
        MailAttacheEntry entry = attachPersistInfo.getSourceType().createEntry(attachPersistInfo);
        if (attachPersistInfo.getScaleFactor() > 1 && attachPersistInfo.getScaledSize() > 0) {
            return new MailAttachEntryWrapper(entry, attachPersistInfo.getScaleFactor(), attachPersistInfo.getScaledSize());
        }
        return entry;
    }

    /**
     * A null list yields an empty result, and each integer becomes a new index object with no
     * parent set.
     */
    private List<RemovedAttachedFileIndex> convertIndexIntegersToIndexObjects(List<Integer> removedAttachedFileIndexes) {
        List<RemovedAttachedFileIndex> result = new ArrayList<>();
        if (removedAttachedFileIndexes != null) {
            for (Integer removedAttachedFileIndex : removedAttachedFileIndexes) {
                result.add(new RemovedAttachedFileIndex(removedAttachedFileIndex));
            }
        }
        return result;
    }

    /**
     * A null collection yields an empty list; the integers keep the collection's iteration order.
     */
    private List<Integer> convertIndexObjectsToIndexIntegers(Collection<RemovedAttachedFileIndex> removedAttachedFileIndexes) {
        List<Integer> result = new ArrayList<>();
        if (removedAttachedFileIndexes != null) {
            for (RemovedAttachedFileIndex removedAttachedFileIndex : removedAttachedFileIndexes) {
                result.add(removedAttachedFileIndex.getIndex());
            }
        }
        return result;
    }

    /**
     * Iterates mAttachInfos without a null check, so the collection must be non-null; categories
     * are compared by identity, as enum constants.
     */
    private Collection<AttachPersistInfo> getAttachesByCategory(AttachPersistInfo.Category category) {
        List<AttachPersistInfo> result = new ArrayList<>();
        for (AttachPersistInfo attachModel : mAttachInfos) {
            if (attachModel.getCategory() == category) {
                result.add(attachModel);
            }
        }
        return result;
    }

    public String getSendingErrorMessage() {
        return mSendingErrorMessage;
    }

    /**
     * There is no setter; the value arrives only from ORM loading or stays null on new objects.
     */
    public String getErrorStatusId() {
        return mIdErrorStatus;
    }

    public void setSendingErrorMessage(String sendingErrorMessage) {
        mSendingErrorMessage = sendingErrorMessage;
    }

    /**
     * Compares id, generated id, bodies, subject, addresses, inline flag, type, reason,
     * attachments, removed indexes, dates and transaction category; state, login, linked fields,
     * HTML body factory, error fields and money attachments are not compared, so objects differing
     * only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SendMessagePersistParamsImpl that = (SendMessagePersistParamsImpl) o;

        if (_id != that._id) {
            return false;
        }
        if (mGeneratedParamId != null ? !mGeneratedParamId.equals(that.mGeneratedParamId) : that.mGeneratedParamId != null) {
            return false;
        }
        if (mHasInlineAttaches != that.mHasInlineAttaches) {
            return false;
        }
        if (mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null) {
            return false;
        }
        if (mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null) {
            return false;
        }
        if (mMessageBodyPlain != null ? !mMessageBodyPlain.equals(that.mMessageBodyPlain) : that.mMessageBodyPlain != null) {
            return false;
        }
        if (mMessageBodyHtml != null ? !mMessageBodyHtml.equals(that.mMessageBodyHtml) : that.mMessageBodyHtml != null) {
            return false;
        }
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) {
            return false;
        }
        if (mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) {
            return false;
        }
        if (mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) {
            return false;
        }
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) {
            return false;
        }
        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) {
            return false;
        }
        if (mSendMessageType != that.mSendMessageType) {
            return false;
        }
        if (mSendMessageReason != that.mSendMessageReason) {
            return false;
        }
        // Collections are compared with their own equals, so the outcome depends on the collection
        // class held on each side as well as on the elements.
        if (mAttachInfos != null ? !mAttachInfos.equals(that.mAttachInfos) : that.mAttachInfos != null) {
            return false;
        }
        if (mSendDate != that.mSendDate) {
            return false;
        }
        if (mCreateDate != that.mCreateDate) {
            return false;
        }
        if (mTransactionCategory != that.mTransactionCategory) {
            return false;
        }
        return mRemovedAttachedFileIndexes != null ? mRemovedAttachedFileIndexes.equals(that.mRemovedAttachedFileIndexes) : that.mRemovedAttachedFileIndexes == null;
    }

    @Override
    public int hashCode() {
        // Each long is folded by XOR of its high and low 32 bits, as Long.hashCode does; for _id 5
        // the start value is 5, and each later field multiplies by 31 and adds its hash, null
        // counting as 0.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mGeneratedParamId != null ? mGeneratedParamId.hashCode() : 0);
        result = 31 * result + (mBundleMessageId != null ? mBundleMessageId.hashCode() : 0);
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBodyPlain != null ? mMessageBodyPlain.hashCode() : 0);
        result = 31 * result + (mMessageBodyHtml != null ? mMessageBodyHtml.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mHasInlineAttaches ? 1 : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mSendMessageType != null ? mSendMessageType.hashCode() : 0);
        result = 31 * result + (mSendMessageReason != null ? mSendMessageReason.hashCode() : 0);
        result = 31 * result + (mAttachInfos != null ? mAttachInfos.hashCode() : 0);
        result = 31 * result + (mRemovedAttachedFileIndexes != null ? mRemovedAttachedFileIndexes.hashCode() : 0);
        // Uses the same fields as equals, which keeps equal objects at equal hash codes.
        result = 31 * result + (mTransactionCategory != null ? mTransactionCategory.hashCode() : 0);
        result = 31 * result + (int) (mSendDate ^ (mSendDate >>> 32));
        result = 31 * result + (int) (mCreateDate ^ (mCreateDate >>> 32));
        return result;
    }

    /**
     * The text includes both message bodies, the subject and all addresses, so logging it writes
     * message content; linked fields, dates and category are not included.
     */
    @Override
    public String toString() {
        return new StringBuilder("SendMessagePersistParamsImpl ").append("{")
                .append("_id=").append(_id)
                .append(", mGeneratedParamId='").append(mGeneratedParamId).append('\'')
                .append(", mBundleMessageId='").append(mBundleMessageId).append('\'')
                .append(", mSendingModeMessageId='").append(mSendingModeMessageId).append('\'')
                .append(", mMessageBodyPlain='").append(mMessageBodyPlain).append('\'')
                .append(", mMessageBodyHtml='").append(mMessageBodyHtml).append('\'')
                .append(", mSubject='").append(mSubject).append('\'')
                .append(", mCc='").append(mCc).append('\'')
                .append(", mBcc='").append(mBcc).append('\'')
                .append(", mTo='").append(mTo).append('\'')
                .append(", mHasInlineAttaches=").append(mHasInlineAttaches)
                .append(", mFrom='").append(mFrom).append('\'')
                .append(", mSendMessageType=").append(mSendMessageType)
                .append(", mSendMessageReason=").append(mSendMessageReason)
                .append(", mAttachInfos=").append(mAttachInfos)
                .append(", mRemovedAttachedFileIndexes=").append(mRemovedAttachedFileIndexes)
                .append(", mState=").append(mState)
                .append(", mIdErrorStatus=").append(mIdErrorStatus)
                .append('}').toString();
    }

    /**
     * Delegates to the copy constructor, so the copy shares the row id and has deep-copied child
     * collections.
     */
    @Override
    public SendMessagePersistParamsImpl copy() {
        return new SendMessagePersistParamsImpl(this);
    }

    /**
     * Returns null for null input; otherwise a new mutable ArrayList of element copies, sized to
     * the original, whatever collection class the original was.
     */
    @Nullable
    private <T extends Copyable<T>> Collection<T> copyCollection(@Nullable Collection<T> original) {
            Collection<T> copy = null;
        if (original != null) {
            copy = new ArrayList<>(original.size());
            for (T t : original) {
                copy.add(t.copy());
            }
        }
        return copy;
    }

    public void setLinkedHtmlBody(String linkedHtmlBody) {
        this.mLinkedHtmlBody = linkedHtmlBody;
    }

    @Override
    @Nullable
    public String getLinkedHtmlBody() {
        return mLinkedHtmlBody;
    }

    /**
     * Stored as given in its own column; this class does not parse it.
     */
    public void setLinkedAttachMetadata(String linkedAttachMetadata) {
        this.mLinkedAttachMetadata = linkedAttachMetadata;
    }

    @Override
    @Nullable
    public String getLinkedAttachMetadata() {
        return mLinkedAttachMetadata;
    }

    public void setLinkedCc(String linkedCC) {
        this.mLinkedCC = linkedCC;
    }

    public void setLinkedBcc(String linkedBcc) {
        this.mLinkedBcc = linkedBcc;
    }

    @Override
    @Nullable
    public String getLinkedBcc() {
        return mLinkedBcc;
    }

    /**
     * Stored as a primitive long, so an unset linked date reads back as 0 rather than null.
     */
    public void setLinkedDate(long linkedDate) {
        this.mLinkedDate = linkedDate;
    }

    @Override
    @Nullable
    public long getLinkedDate() {
        return mLinkedDate;
    }

    /**
     * Writes the column named linked_from; the short form set by setLinkedFrom goes to
     * linked_from_short.
     */
    public void setLinkedFromFull(String linkedFrom) {
        mLinkedFromFull = linkedFrom;
    }

    @Override
    @Nullable
    public String getLinkedFromFull() {
        return mLinkedFromFull;
    }

    @Override
    @Nullable
    public String getHtmlBodyFactory() {
        return mHtmlBodyFactory;
    }

    /**
     * Stored as an opaque string; nothing in this class reads it back except the getter.
     */
    public void setHtmlBodyFactory(String htmlBodyFactory) {
        mHtmlBodyFactory = htmlBodyFactory;
    }

    @Override
    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    /**
     * Null is accepted here and handled by hashCode, but the field initializer and column default
     * otherwise keep NO_CATEGORIES.
     */
    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    public void setLinkedTo(String linkedTo) {
        this.mLinkedTo = linkedTo;
    }

    @Override
    @Nullable
    public String getLinkedTo() {
        return mLinkedTo;
    }

    @Override
    @Nullable
    public String getLinkedCc() {
        return mLinkedCC;
    }

    /**
     * Linked fields are copied by the copy constructor but ignored by equals, hashCode and
     * toString.
     */
    public void setLinkedSubject(String linkedSubject) {
        this.mLinkedSubject = linkedSubject;
    }

    @Override
    public String getLinkedSubject() {
        return mLinkedSubject;
    }

    @Override
    public String getLinkedHtmlBodyPlain() {
        return mLinkedHtmlBodyPlain;
    }

    public void setLinkedHtmlBodyPlain(String linkedHtmlBodyPlain) {
        mLinkedHtmlBodyPlain = linkedHtmlBodyPlain;
    }

    /**
     * Returns the short form from linked_from_short, not the value of getLinkedFromFull.
     */
    @Override
    public String getLinkedFrom() {
        return mLinkedFrom;
    }

    public void setLinkedFrom(String linkedFrom) {
        mLinkedFrom = linkedFrom;
    }
}
