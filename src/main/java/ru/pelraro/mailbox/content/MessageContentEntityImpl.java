/*
 * Immutable holder of one mail message's content, exposed through the MailContentSource getters:
 * sender in full and short form, recipients, subject, id, HTML and plain bodies, and a date.
 * Instances come from three places: the constructor; empty(), which sets every field to null and
 * the date to zero; and from(), which copies the linked values of a SendMessageParams. Equality
 * and hashing cover every field except the short sender and Bcc.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.newmail.MailContentSource;

public class MessageContentEntityImpl implements MailContentSource {
    private final String mFromFull;
    private final String mFrom;
    private final String mTo;
    private final String mCC;
    private final String mBcc;
    private final String mBodyPlain;
    private final String mSubj;
    private final String mId;
    private final String mBodyHTML;
    private final long mFullDate;

    /**
     * Parameter order differs from field order: subject, id, HTML body and plain body follow bcc
     * in that sequence. Swapping two adjacent String arguments compiles but stores the values in
     * the wrong fields.
     */
    public MessageContentEntityImpl(String fromFull, String from, String to, String cc, String bcc,
                                    String subj, String id, String bodyHTML, String bodyPlain, long fullDate) {
        mFromFull = fromFull;
        mFrom = from;
        mTo = to;
        mCC = cc;
        mBcc = bcc;
        mBodyPlain = bodyPlain;
        mFullDate = fullDate;
        mSubj = subj;
        mId = id;
        mBodyHTML = bodyHTML;
    }

    @Override
    public String getFromFull() {
        return mFromFull;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    @Override
    public String getCC() {
        return mCC;
    }

    @Override
    public long getFullDate() {
        return mFullDate;
    }

    @Override
    public String getSubject() {
        return mSubj;
    }

    @Override
    public String getBodyHTML() {
        return mBodyHTML;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    @Override
    public String getBodyPlain() {
        return mBodyPlain;
    }

    /**
     * Strings are compared null-safely, and two nulls count as equal. mFrom and mBcc are not
     * compared, so instances that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageContentEntityImpl)) return false;

        MessageContentEntityImpl that = (MessageContentEntityImpl) o;

        if (mFullDate != that.mFullDate) return false;
        if (mFromFull != null ? !mFromFull.equals(that.mFromFull) : that.mFromFull != null)
            return false;
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) return false;
        if (mCC != null ? !mCC.equals(that.mCC) : that.mCC != null) return false;
        if (mSubj != null ? !mSubj.equals(that.mSubj) : that.mSubj != null) return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mBodyPlain != null ? !mBodyPlain.equals(that.mBodyPlain) : that.mBodyPlain != null)
            return false;
        return mBodyHTML != null ? mBodyHTML.equals(that.mBodyHTML) : that.mBodyHTML == null;

    }

    /**
     * Combines the same eight fields as equals in the usual 31-multiplier chain, using 0 for a
     * null string, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = mFromFull != null ? mFromFull.hashCode() : 0;
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mCC != null ? mCC.hashCode() : 0);
        // Folds the 64-bit date into an int by XOR-ing its high and low halves; for example, a
        // date of 2^32 + 5 gives 1 ^ 5 = 4.
        result = 31 * result + (int) (mFullDate ^ (mFullDate >>> 32));
        result = 31 * result + (mSubj != null ? mSubj.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mBodyPlain != null ? mBodyPlain.hashCode() : 0);
        result = 31 * result + (mBodyHTML != null ? mBodyHTML.hashCode() : 0);
        return result;
    }

    /**
     * Prints only the full sender, recipients, subject and date; the short sender, Bcc, id and
     * both bodies are left out.
     */
    @Override
    public String toString() {
        return "MessageContentEntityImpl{" +
                "mFromFull='" + mFromFull + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mCC='" + mCC + '\'' +
                ", mFullDate=" + mFullDate +
                ", mSubj='" + mSubj + '\'' +
                '}';
    }

    public static MessageContentEntityImpl empty() {
        return new MessageContentEntityImpl(null, null, null, null, null, null, null, null, null, 0);
    }

    /**
     * The id comes from the sending-mode message id rather than from a linked value, and the plain
     * body comes from the linked plain HTML body getter.
     */
    public static MailContentSource from(SendMessageParams sendMessageParams) {
        return new MessageContentEntityImpl(
                sendMessageParams.getLinkedFromFull(),
                sendMessageParams.getLinkedFrom(),
                sendMessageParams.getLinkedTo(),
                sendMessageParams.getLinkedCc(),
                sendMessageParams.getLinkedBcc(),
                sendMessageParams.getLinkedSubject(),
                sendMessageParams.getSendingModeMessageId(),
                sendMessageParams.getLinkedHtmlBody(),
                sendMessageParams.getLinkedHtmlBodyPlain(),
                sendMessageParams.getLinkedDate());
    }
}
