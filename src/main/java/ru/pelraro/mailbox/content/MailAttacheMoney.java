/*
 * Holds a money transfer's fields in finals set once by the constructor. Builder starts from a
 * source and replaces only the state, so a state change yields a new object and the source stays
 * as it was.
 */
package ru.pelraro.mailbox.content;

/**
 * A money transfer of a message, parsed for the attachment list: amount in minor units, expiry in
 * milliseconds. Immutable; a changed copy is made with {@link Builder}.
 */
public class MailAttacheMoney implements AttachMoneyViewModel {

    private final String mId;
    private final TransactionState mTransactionState;
    private final CardType mCardType;
    private final long mAmount;
    private final Currency mCurrency;
    private final long mExpires;
    private final AttachMoney.State mState;

    public MailAttacheMoney(String id, TransactionState transactionState, CardType cardType, long amount,
                            Currency currency, long expires, AttachMoney.State state) {
        mId = id;
        mTransactionState = transactionState;
        mCardType = cardType;
        mAmount = amount;
        mCurrency = currency;
        mExpires = expires;
        mState = state;
    }

    @Override
    public String getId() {
        return mId;
    }

    public static class Builder {
        private final MailAttacheMoney mSource;
        private AttachMoney.State mState;

        public Builder(MailAttacheMoney source) {
            mSource = source;
            // Starts from the source's state, so build() without setState gives a copy with all
            // the same field values.
            mState = source.mState;
        }

        public Builder setState(AttachMoney.State state) {
            mState = state;
            return this;
        }

        public MailAttacheMoney build() {
            // Every field but the state comes from the source, whose fields are final and so match
            // what they were when the Builder was made.
            return new MailAttacheMoney(mSource.mId, mSource.mTransactionState, mSource.mCardType,
                    mSource.mAmount, mSource.mCurrency, mSource.mExpires, mState);
        }
    }
}
