/*
 * Maps an opened message to a row of the "mail_message_content" table through ORMLite: headers,
 * bodies, flags, server metadata and five attachment collections. Each collection is an eager
 * foreign collection, so ORMLite fills it when the row is read; on a new object each starts as an
 * empty list. Most members are plain accessors. A few derive values: attachments filtered by
 * disposition, a newsletter test on the categories text, a recipient count parsed from To and Cc,
 * and a total attachment count. The server id and account form the unique pair, while the
 * generated "id" is the row key.
 */
package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.fragments.mailbox.newmail.MailContentSource;
import ru.pelraro.utils.address.AddressParser;

/**
 * The opened message: headers, bodies and attachments of one message of an account. The row key
 * is generated ("id"); the server id "_id" together with the account is unique. Bodies are read
 * only when asked for (SelectMailContent.ContentType).
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent implements Serializable, MailContentSource {

    /**
     * Fixed so that serialized content still reads back; changing it breaks reading older
     * serialized forms.
     */
    private static final long serialVersionUID = 4650738166455226402L;

    public static final String TABLE_NAME = "mail_message_content";

    /**
     * The column names below feed the annotations, so renaming one renames the schema column.
     */
    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_HAS_IMAGES = "has_images";
    public static final String COL_NAME_HAS_INLINE = "has_inline";
    public static final String COL_NAME_ATTACHLINKS_DUEDATE = "attachlinks_duedate";
    public static final String COL_NAME_FROM = "from";
    public static final String COL_NAME_TO = "to";
    public static final String COL_NAME_FLAGGED = "is_flagged";
    public static final String COL_NAME_FORWARDED = "is_forwarded";
    public static final String COL_NAME_UNREAD = "is_unreaded";
    public static final String COL_NAME_REPLIED = "is_replied";
    public static final String COL_NAME_NEXT_ID = "next_id";
    public static final String COL_NAME_PREV_ID = "prev_id";
    public static final String COL_NAME_FROM_FULL = "from_full";
    public static final String COL_NAME_SUBJECT = "subject";
    public static final String COL_NAME_REPLY_TO = "reply_to";
    public static final String COL_NAME_REPLY_ALL_TO = "reply_all_to";
    public static final String COL_NAME_REPLY_ALL_CC = "reply_all_cc";
    public static final String COL_NAME_COPY = "copy";
    public static final String COL_NAME_BLIND_COPY = "blind_copy";
    public static final String COL_NAME_DATE_FULL = "date_full";
    public static final String COL_NAME_ATTACHLINKS_GROUP_ID = "attachlinks_group_id";
    public static final String COL_NAME_ATTACHMENTS = "attachments";
    public static final String COL_NAME_ATTACHLINKS = "attachlinks";
    public static final String COL_NAME_ATTACH_CLOUD = "attach_cloud";
    public static final String COL_NAME_ATTACH_CLOUD_STOCK = "attach_cloud_stock";
    public static final String COL_NAME_ATTACH_MONEY = "attach_money";
    public static final String COL_NAME_CAN_UNSUBSCRIBE = "can_unsubscribe";
    public static final String COL_NAME_META = "meta";
    public static final String COL_NAME_META_CATEGORIES = "meta_categories";
    public static final String COL_NAME_META_MAILRU_BILL = "meta_mailru_bill";
    public static final String COL_NAME_TRUSTED_URL_NAME = "trusted_url_name";
    public static final String COL_NAME_DKIM = "dkim";
    public static final String COL_NAME_SMART_REPLY = "smart_reply";
    public static final String COL_NAME_BODY_HTML = "let_body_html";
    public static final String COL_NAME_FORMATTED_BODY = "formatted_html_body";
    public static final String COL_NAME_BODY_PLAIN = "let_body_plain";

    /**
     * The result of the server's DKIM check of the sender.
     */
    public enum Dkim {
        /**
         * Stored as the constant's name; a stored name with no match reads as NONE (see the dkim
         * field).
         */
        PASS, FAIL, NONE
    }

    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    /**
     * With the account this forms the unique pair, so one account holds one content row per server
     * id.
     */
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, index = true)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_HAS_IMAGES)
    private boolean mHasImages;
    @DatabaseField(columnName = COL_NAME_HAS_INLINE)
    private boolean mHasInline;
    @DatabaseField(columnName = COL_NAME_ATTACHLINKS_DUEDATE)
    private String mAttachLinksDueDate;
    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;
    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;
    @DatabaseField(columnName = COL_NAME_FLAGGED)
    private boolean mFlagged;
    @DatabaseField(columnName = COL_NAME_FORWARDED)
    private boolean mForwarded;
    @DatabaseField(columnName = COL_NAME_UNREAD)
    private boolean mUnread;
    @DatabaseField(columnName = COL_NAME_REPLIED)
    private boolean mReplied;
    @DatabaseField(columnName = COL_NAME_NEXT_ID)
    private String mNextId;
    @DatabaseField(columnName = COL_NAME_PREV_ID)
    private String mPrevId;
    @DatabaseField(columnName = COL_NAME_FROM_FULL)
    private String mFromFull;
    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;
    @DatabaseField(columnName = COL_NAME_REPLY_TO)
    private String mReplyTo;
    @DatabaseField(columnName = COL_NAME_REPLY_ALL_TO)
    private String mReplyAllTo;
    @DatabaseField(columnName = COL_NAME_REPLY_ALL_CC)
    private String mReplyAllCc;
    @DatabaseField(columnName = COL_NAME_COPY)
    private String mCC;
    @DatabaseField(columnName = COL_NAME_BLIND_COPY)
    private String mBcc;
    /**
     * Epoch milliseconds; getMillis returns the same value.
     */
    @DatabaseField(columnName = COL_NAME_DATE_FULL)
    private long mFullDate;
    /**
     * Deferred sending time; not stored, so content read back from the database has none (0).
     */
    private long mSendDate;
    @DatabaseField(columnName = COL_NAME_ATTACHLINKS_GROUP_ID)
    private String mAttachLinksGroupId;
    /**
     * foreignFieldName must match the name of the back-reference field in the child class. Attach
     * and AttachMoney use "mMessageContent" and the three other kinds use "messageContent", so
     * each must stay in step with its own class.
     */
    @ForeignCollectionField(columnName = COL_NAME_ATTACHMENTS, eager = true, foreignFieldName = "mMessageContent")
    private Collection<Attach> mAttachments = new ArrayList<>();
    @ForeignCollectionField(columnName = COL_NAME_ATTACHLINKS, eager = true, foreignFieldName = "messageContent")
    private Collection<AttachLink> mAttachLinks = new ArrayList<>();
    @ForeignCollectionField(columnName = COL_NAME_ATTACH_CLOUD, eager = true, foreignFieldName = "messageContent")
    private Collection<AttachCloud> mAttachCloud = new ArrayList<>();
    @ForeignCollectionField(columnName = COL_NAME_ATTACH_CLOUD_STOCK, eager = true, foreignFieldName = "messageContent")
    private Collection<AttachCloudStock> mAttachCloudStock = new ArrayList<>();
    @ForeignCollectionField(columnName = COL_NAME_ATTACH_MONEY, eager = true, foreignFieldName = "mMessageContent")
    private Collection<AttachMoney> mAttachMoney = new ArrayList<>();
    /**
     * Rows written without the flag read 0, meaning false.
     */
    @DatabaseField(columnName = COL_NAME_CAN_UNSUBSCRIBE, defaultValue = "0")
    private boolean mCanUnsubscribe;
    @DatabaseField(columnName = COL_NAME_META)
    private String mMeta;
    // A message without categories has an empty list, which the read screen searches.
    @DatabaseField(columnName = COL_NAME_META_CATEGORIES)
    private String mCategoriesMeta = "";
    /**
     * Raw server text; getMailRuBillMeta parses it on each call.
     */
    @DatabaseField(columnName = COL_NAME_META_MAILRU_BILL)
    private String mMailRuBillMeta;
    @DatabaseField(columnName = COL_NAME_TRUSTED_URL_NAME)
    private String mTrustedUrlName;
    /**
     * No default, so new content has a null DKIM result; a stored name with no matching constant
     * reads back as NONE.
     */
    @DatabaseField(columnName = COL_NAME_DKIM, dataType = DataType.ENUM_STRING, unknownEnumName = "NONE")
    private Dkim mDkim;
    @DatabaseField(columnName = COL_NAME_SMART_REPLY)
    private String mSmartReply;
    /**
     * The raw HTML body, the formatted HTML and the plain body are three separate columns; setting
     * one does not touch the others.
     */
    @DatabaseField(columnName = COL_NAME_BODY_HTML)
    private String mBodyHTML;
    @DatabaseField(columnName = COL_NAME_FORMATTED_BODY)
    private String mFormattedBody;
    @DatabaseField(columnName = COL_NAME_BODY_PLAIN)
    private String mBodyPlain;

    public MailMessageContent() {
    }

    /**
     * Plain field accessors from here on; only the methods with their own comments do more than
     * read or write a field.
     */
    public int getGeneratedId() { return mGeneratedId; }
    public void setGeneratedId(int generatedId) { mGeneratedId = generatedId; }
    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getAccount() { return mAccount; }
    public void setAccount(String account) { mAccount = account; }
    public boolean hasImages() { return mHasImages; }
    public void setHasImages(boolean hasImages) { mHasImages = hasImages; }
    public boolean hasInlineAttaches() { return mHasInline; }
    public void setHasInline(boolean hasInline) { mHasInline = hasInline; }
    public String getAttachLinksDueDate() { return mAttachLinksDueDate; }
    public void setAttachLinksDueDate(String dueDate) { mAttachLinksDueDate = dueDate; }
    public String getFrom() { return mFrom; }
    public void setFrom(String from) { mFrom = from; }
    public String getTo() { return mTo; }
    public void setTo(String to) { mTo = to; }
    public boolean isFlagged() { return mFlagged; }
    public void setFlagged(boolean flagged) { mFlagged = flagged; }
    public boolean isForwarded() { return mForwarded; }
    public void setForwarded(boolean forwarded) { mForwarded = forwarded; }
    public boolean isUnread() { return mUnread; }
    public void setUnread(boolean unread) { mUnread = unread; }
    public boolean isReplied() { return mReplied; }
    public void setReplied(boolean replied) { mReplied = replied; }
    public String getNextId() { return mNextId; }
    public void setNextId(String nextId) { mNextId = nextId; }
    public String getPrevId() { return mPrevId; }
    public void setPrevId(String prevId) { mPrevId = prevId; }
    public String getFromFull() { return mFromFull; }
    public void setFromFull(String fromFull) { mFromFull = fromFull; }
    public String getSubject() { return mSubject; }
    public void setSubject(String subject) { mSubject = subject; }
    public String getReplyTo() { return mReplyTo; }
    public void setReplyTo(String replyTo) { mReplyTo = replyTo; }
    public String getReplyAllTo() { return mReplyAllTo; }
    public void setReplyAllTo(String replyAllTo) { mReplyAllTo = replyAllTo; }
    public String getReplyAllCc() { return mReplyAllCc; }
    public void setReplyAllCc(String replyAllCc) { mReplyAllCc = replyAllCc; }
    public String getCC() { return mCC; }
    public void setCC(String cc) { mCC = cc; }
    public String getBcc() { return mBcc; }
    public void setBcc(String bcc) { mBcc = bcc; }
    public long getFullDate() { return mFullDate; }
    public void setFullDate(long fullDate) { mFullDate = fullDate; }
    /**
     * Message time in milliseconds.
     */
    public long getMillis() { return mFullDate; }
    public long getSendDate() { return mSendDate; }
    public void setSendDate(long sendDate) { mSendDate = sendDate; }
    public String getAttachLinkGroupId() { return mAttachLinksGroupId; }
    public void setAttachLinksGroupId(String groupId) { mAttachLinksGroupId = groupId; }
    public Collection<Attach> getAttachList() { return mAttachments; }
    /**
     * Keeps the passed collection itself, not a copy; a null here makes the filtered getAttachList
     * and getAttachCount throw NullPointerException.
     */
    public void setAttachList(Collection<Attach> attachments) { mAttachments = attachments; }

    public Collection<Attach> getAttachList(Attach.Disposition disposition) {
        // Builds a new list on each call, so changing it does not change the stored attachments.
        Collection<Attach> result = new ArrayList<>();
        for (Attach attach : mAttachments) {
            // Compares by identity, as enums allow; a null disposition argument matches
            // attachments whose disposition is null.
            if (attach.getDisposition() == disposition) {
                result.add(attach);
            }
        }
        return result;
    }

    public Collection<AttachLink> getAttachLinksList() { return mAttachLinks; }
    public void setAttachLinksList(Collection<AttachLink> attachLinks) { mAttachLinks = attachLinks; }
    public Collection<AttachCloud> getAttachmentsCloud() { return mAttachCloud; }
    public void setAttachCloudList(Collection<AttachCloud> attachCloud) { mAttachCloud = attachCloud; }
    public Collection<AttachCloudStock> getAttachmentsCloudStock() { return mAttachCloudStock; }
    public void setAttachCloudStockList(Collection<AttachCloudStock> attachCloudStock) { mAttachCloudStock = attachCloudStock; }
    public Collection<AttachMoney> getAttachMoney() { return mAttachMoney; }
    public void setAttachMoneyList(Collection<AttachMoney> attachMoney) { mAttachMoney = attachMoney; }
    public boolean canUnsubscribe() { return mCanUnsubscribe; }
    public void setCanUnsubscribe(boolean canUnsubscribe) { mCanUnsubscribe = canUnsubscribe; }
    /**
     * The sender's contact card as the server sends it (column "meta"), parsed by MetaContact.
     */
    public String getContactMeta() { return mMeta; }
    public void setMeta(String meta) { mMeta = meta; }
    public String getCategoriesMeta() { return mCategoriesMeta; }
    public void setCategoriesMeta(String categoriesMeta) { mCategoriesMeta = categoriesMeta; }
    /**
     * Parses the stored text anew on each call and returns null when no bill text is stored.
     */
    public MetaMailRuBill getMailRuBillMeta() { return mMailRuBillMeta == null ? null : ru.pelraro.mailbox.cmd.server.parser.MetaMailRuBillParser.INSTANCE.parse(mMailRuBillMeta); }
    public void setMailRuBillMeta(String billMeta) { mMailRuBillMeta = billMeta; }
    public String getTrustedUrlName() { return mTrustedUrlName; }
    public void setTrustedUrlName(String trustedUrlName) { mTrustedUrlName = trustedUrlName; }
    public Dkim getDkim() { return mDkim; }
    public void setDkim(Dkim dkim) { mDkim = dkim; }
    public String getSmartReply() { return mSmartReply; }
    /**
     * Both null and "" count as no smart reply.
     */
    public boolean isSmartReply() { return !TextUtils.isEmpty(mSmartReply); }
    public void setSmartReply(String smartReply) { mSmartReply = smartReply; }
    public String getBodyHTML() { return mBodyHTML; }
    public void setBodyHTML(String bodyHTML) { mBodyHTML = bodyHTML; }
    public String getFormattedBodyHtml() { return mFormattedBody; }
    public void setFormattedBody(String formattedBody) { mFormattedBody = formattedBody; }
    public String getBodyPlain() { return mBodyPlain; }
    public void setBodyPlain(String bodyPlain) { mBodyPlain = bodyPlain; }

    public boolean isNewsletter() {
        // A substring test on the raw categories text: the text of NEWS_LETTER.toString() anywhere
        // in it counts, and a null or empty text gives false.
        return mCategoriesMeta != null && mCategoriesMeta.contains(MailItemTransactionCategory.NEWS_LETTER.toString());
    }

    /**
     * Addresses in To and Cc; the sender is not counted.
     */
    public int getRecipientsCount() {
        // Parses the raw To and Cc text on each call and adds the two lengths. If To yields two
        // addresses and Cc yields one, the result is 3; Bcc is not read.
        return AddressParser.parse(mTo).length + AddressParser.parse(mCC).length;
    }

    /**
     * All attachments of every kind.
     */
    public int getAttachCount() {
        // Sums the sizes of the attachment, link, cloud and cloud-stock collections: for example 2
        // files plus 1 link gives 3.
        return mAttachments.size() + mAttachLinks.size() + mAttachCloud.size() + mAttachCloudStock.size();
    }
}
