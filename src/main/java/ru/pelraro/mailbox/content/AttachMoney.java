/*
 * Maps one money transfer to a database row and to a content URI. It keeps the app's own State
 * beside the server's transaction state, which is held as text, and hands itself to a
 * MoneyToViewModelConverter to build what the attachment list shows. A row links to a message
 * content and to send parameters through two foreign columns. copy() gives a detached duplicate
 * that keeps the same row id.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.Copyable;

/**
 * A money transfer attached to a message: received (message_content) or being sent with a draft
 * (persist_params). The transaction id is the server's.
 */
@DatabaseTable(tableName = AttachMoney.TABLE_NAME)
public class AttachMoney implements Serializable, Copyable<AttachMoney> {

    private static final long serialVersionUID = -3408851772040923364L;

    public static final String TABLE_NAME = "attach_money";
    /**
     * Built from the table name, so it ends in "/attach_money", and renaming TABLE_NAME changes
     * the URI as well.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/" + TABLE_NAME);

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_TRANSACTION_ID = "transaction_id";
    public static final String COL_NAME_TRANSACTION_STATE = "transaction_state";
    public static final String COL_NAME_CARD_TYPE = "card_type";
    public static final String COL_NAME_AMOUNT = "amount";
    public static final String COL_NAME_CURRENCY = "currency";
    public static final String COL_NAME_EXPIRES = "expires";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_MESSAGE_CONTENT = "message_content";
    public static final String COL_NAME_PERSIST_PARAMS = "persist_params";

    /**
     * Where the app is with the transfer: NEW and SENT travel with a draft; TO_CANCEL waits for
     * the cancel request, CANCELED is done.
     */
    public enum State {
        NEW, SENT, TO_CANCEL, CANCELED
    }

    @DatabaseField(generatedId = true, columnName = COL_NAME_ID)
    private int mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_TRANSACTION_ID)
    private String mTransactionId;
    @DatabaseField(columnName = COL_NAME_TRANSACTION_STATE)
    private String mTransactionState;
    @DatabaseField(columnName = COL_NAME_CARD_TYPE)
    private String mCardType;
    /**
     * Amount and currency are kept as the text set on them, with no parsing or rounding here.
     */
    @DatabaseField(columnName = COL_NAME_AMOUNT)
    private String mAmount;
    @DatabaseField(columnName = COL_NAME_CURRENCY)
    private String mCurrency;
    @DatabaseField(columnName = COL_NAME_EXPIRES)
    private long mExpires;
    /**
     * Stored as the enum's name. A stored name that matches no constant reads back as NEW, and a
     * freshly built object also starts at NEW.
     */
    @DatabaseField(columnName = COL_NAME_STATE, dataType = DataType.ENUM_STRING, unknownEnumName = "NEW")
    private State mState = State.NEW;
    /**
     * Both links are foreign columns that hold only the other row's id. Without autorefresh, a
     * loaded AttachMoney gets linked objects with just the id set.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent mMessageContent;
    @DatabaseField(columnName = COL_NAME_PERSIST_PARAMS, foreign = true)
    private SendMessagePersistParamsImpl mPersistParams;

    public AttachMoney() {
    }

    /**
     * The local row key that ORMLite generates, not the server's transaction id; it is 0 until the
     * row is created.
     */
    public int getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public String getTransactionState() {
        return mTransactionState;
    }

    public void setTransactionState(String transactionState) {
        mTransactionState = transactionState;
    }

    public String getCardType() {
        return mCardType;
    }

    public void setCardType(String cardType) {
        mCardType = cardType;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * In seconds, as the server sends it.
     */
    public long getExpires() {
        return mExpires;
    }

    public void setExpires(long expires) {
        mExpires = expires;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    public SendMessagePersistParamsImpl getPersistParams() {
        return mPersistParams;
    }

    public void setPersistParams(SendMessagePersistParamsImpl persistParams) {
        mPersistParams = persistParams;
    }

    /**
     * The converter decides which view model to build, and this method only passes itself in.
     */
    public MailAttacheMoney acceptConverter(MoneyToViewModelConverter converter) {
        return converter.convert(this);
    }

    /**
     * The link to the send parameters is not copied; the new owner sets it.
     */
    @Override
    public AttachMoney copy() {
        AttachMoney copy = new AttachMoney();
        // The id is kept, so the copy still names the same stored row, and saving it through a DAO
        // targets that row.
        copy.mId = mId;
        copy.mAccount = mAccount;
        copy.mTransactionId = mTransactionId;
        copy.mTransactionState = mTransactionState;
        copy.mCardType = mCardType;
        copy.mAmount = mAmount;
        copy.mCurrency = mCurrency;
        copy.mExpires = mExpires;
        copy.mState = mState;
        // The message content is shared by reference, not duplicated, so a change to it is seen
        // through both objects.
        copy.mMessageContent = mMessageContent;
        return copy;
    }
}
