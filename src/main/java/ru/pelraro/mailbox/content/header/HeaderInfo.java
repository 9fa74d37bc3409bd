/*
 * Holds the header fields of one mail item for list display and for opening it, and can be passed
 * between Android components as a Parcelable or serialized as Serializable. Every field is final
 * and set once, either by the full constructor or by the Parcel constructor, and those fields are
 * read back through getters. The Parcel constructor and writeToParcel must keep one field order.
 * getViewActivityIntent passes this header to the stored IntentCreator. equals and hashCode cover
 * every field but compare only the class of the creator.
 */
package ru.pelraro.mailbox.content.header;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.header.intent.IntentCreator;

public class HeaderInfo implements Parcelable, Serializable, Comparable<HeaderInfo>, MailMessageId {
	private static final long serialVersionUID = 598799735791460596L;
	/**
	 * Used by the Android Parcelable machinery to rebuild instances through the Parcel constructor
	 * and to allocate typed arrays.
	 */
	public static final Creator<HeaderInfo> CREATOR = new Creator<HeaderInfo>() {
		@Override
		public HeaderInfo createFromParcel(Parcel in) {
			return new HeaderInfo(in);
		}

		@Override
		public HeaderInfo[] newArray(int size) {
			return new HeaderInfo[size];
		}
	};

	private final String mId;
	private final String mSubject;
	private final String mFrom;
	private final String mTo;
	private final String mCc;
	/**
	 * May be null; in a Parcel it travels as its enum ordinal, or -1 for null.
	 */
	private final MailItemTransactionCategory mMailCategory;
	private final long mTime;
	private final boolean mHasAttachments;
	private final boolean mIsFlagged;
	private final boolean mIsNew;
	private final long mFolderId;
	private final String mAccountName;
	private final String mThreadId;
	private final long mSendDate;
	private final boolean mIsNewsletter;
	private final boolean mIsComparableWithMailMessage;
	private final boolean mSupportMailViewTabletLandscape;
	private final boolean mHasMultipleMessages;
	/**
	 * Decides which Intent opening this item produces; in equals and hashCode only its class
	 * counts, not its state.
	 */
	private final IntentCreator mIntentCreator;

	public HeaderInfo(String id, String subject, String from, String to, String cc, MailItemTransactionCategory mailCategory,
	                  long time, boolean hasAttachments, boolean isFlagged, boolean isNew,
	                  long folderId, String accountName, String threadId, long sendDate, boolean isNewsletter,
	                  boolean isComparableWithMailMessage,
	                  boolean supportMailViewTabletLandscape, boolean hasMultipleMessages, IntentCreator intentCreator) {
		mId = id;
		mSubject = subject;
		mFrom = from;
		mTo = to;
		mCc = cc;
		mMailCategory = mailCategory;
		mTime = time;
		mHasAttachments = hasAttachments;
		mIsFlagged = isFlagged;
		mIsNew = isNew;
		mFolderId = folderId;
		mAccountName = accountName;
		mThreadId = threadId;
		mSendDate = sendDate;
		mIsNewsletter = isNewsletter;
		mIsComparableWithMailMessage = isComparableWithMailMessage;
		mSupportMailViewTabletLandscape = supportMailViewTabletLandscape;
		mHasMultipleMessages = hasMultipleMessages;
		mIntentCreator = intentCreator;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so adding, removing or
	 * reordering a field means changing both methods together, or later fields would be read from
	 * the wrong bytes.
	 */
	protected HeaderInfo(Parcel in) {
		mId = in.readString();
		mSubject = in.readString();
		mFrom = in.readString();
		mTo = in.readString();
		mCc = in.readString();
		int category = in.readInt();
		// -1 restores a null category. Any other value is used as an index into values(), so the
		// enum's constant order must match on the writing and reading sides: ordinal 2 always maps
		// to the third constant.
		mMailCategory = category != -1 ? MailItemTransactionCategory.values()[category] : null;
		mTime = in.readLong();
		// Each boolean is carried as one byte, where any non-zero byte reads back as true.
		mHasAttachments = in.readByte() != 0;
		mIsFlagged = in.readByte() != 0;
		mIsNew = in.readByte() != 0;
		mFolderId = in.readLong();
		mAccountName = in.readString();
		mThreadId = in.readString();
		mSendDate = in.readLong();
		mIsNewsletter = in.readByte() != 0;
		mIsComparableWithMailMessage = in.readByte() != 0;
		mSupportMailViewTabletLandscape = in.readByte() != 0;
		mHasMultipleMessages = in.readByte() != 0;
		// Uses the IntentCreator class loader so that the concrete creator class recorded by
		// writeParcelable can be resolved.
		mIntentCreator = in.readParcelable(IntentCreator.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mSubject);
		dest.writeString(mFrom);
		dest.writeString(mTo);
		dest.writeString(mCc);
		// Mirrors the read side: ordinal for a category, -1 for null.
		dest.writeInt(mMailCategory != null ? mMailCategory.ordinal() : -1);
		dest.writeLong(mTime);
		dest.writeByte((byte) (mHasAttachments ? 1 : 0));
		dest.writeByte((byte) (mIsFlagged ? 1 : 0));
		dest.writeByte((byte) (mIsNew ? 1 : 0));
		dest.writeLong(mFolderId);
		dest.writeString(mAccountName);
		dest.writeString(mThreadId);
		dest.writeLong(mSendDate);
		dest.writeByte((byte) (mIsNewsletter ? 1 : 0));
		dest.writeByte((byte) (mIsComparableWithMailMessage ? 1 : 0));
		dest.writeByte((byte) (mSupportMailViewTabletLandscape ? 1 : 0));
		dest.writeByte((byte) (mHasMultipleMessages ? 1 : 0));
		// The nested creator is written last with the same flags, matching the final read in the
		// Parcel constructor.
		dest.writeParcelable(mIntentCreator, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getMailMessageId() {
		return mId;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public String getCc() {
		return mCc;
	}

	public MailItemTransactionCategory getMailCategory() {
		return mMailCategory;
	}

	public long getTime() {
		return mTime;
	}

	public boolean hasAttachments() {
		return mHasAttachments;
	}

	public boolean isFlagged() {
		return mIsFlagged;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public long getFolderId() {
		return mFolderId;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public long getSendDate() {
		return mSendDate;
	}

	public boolean isNewsletter() {
		return mIsNewsletter;
	}

	public boolean isComparableWithMailMessage() {
		return mIsComparableWithMailMessage;
	}

	public boolean supportMailViewTabletLandscape() {
		return mSupportMailViewTabletLandscape;
	}

	public boolean hasMultipleMessages() {
		return mHasMultipleMessages;
	}

	/**
	 * Throws NullPointerException if the header was built with a null creator; every factory in
	 * HeaderInfoBuilder sets one.
	 */
	public Intent getViewActivityIntent(Context context) {
		return mIntentCreator.createIntent(context, this);
	}

	/**
	 * Compares the other id to this one, so an ascending sort gives descending lexicographic
	 * order. For ids "9" and "10", "9" comes first because '9' is greater than '1'. A null id on
	 * either side throws NullPointerException.
	 */
	@Override
	public int compareTo(@NonNull HeaderInfo another) {
		return another.mId.compareTo(mId);
	}

	/**
	 * Boolean and long fields are checked before strings. Two headers with same-class creators are
	 * equal even when those creators hold different state.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HeaderInfo)) {
			return false;
		}

		HeaderInfo that = (HeaderInfo) o;

		if (mHasAttachments != that.mHasAttachments) {
			return false;
		}
		if (mIsFlagged != that.mIsFlagged) {
			return false;
		}
		if (mIsNew != that.mIsNew) {
			return false;
		}
		if (mFolderId != that.mFolderId) {
			return false;
		}
		if (mSendDate != that.mSendDate) {
			return false;
		}
		if (mIsNewsletter != that.mIsNewsletter) {
			return false;
		}
		if (mIsComparableWithMailMessage != that.mIsComparableWithMailMessage) {
			return false;
		}
		if (mSupportMailViewTabletLandscape != that.mSupportMailViewTabletLandscape) {
			return false;
		}
		if (mHasMultipleMessages != that.mHasMultipleMessages) {
			return false;
		}
		if (!Objects.equals(mId, that.mId)) {
			return false;
		}
		if (!Objects.equals(mSubject, that.mSubject)) {
			return false;
		}
		if (!Objects.equals(mFrom, that.mFrom)) {
			return false;
		}
		if (!Objects.equals(mTo, that.mTo)) {
			return false;
		}
		if (!Objects.equals(mCc, that.mCc)) {
			return false;
		}
		if (mMailCategory != that.mMailCategory) {
			return false;
		}
		if (mTime != that.mTime) {
			return false;
		}
		if (!Objects.equals(mAccountName, that.mAccountName)) {
			return false;
		}
		if (!Objects.equals(mThreadId, that.mThreadId)) {
			return false;
		}
		// Compares only the runtime classes of the two creators, and calls getClass on both, so
		// both creators must be non-null.
		return Objects.equals(mIntentCreator.getClass(), that.mIntentCreator.getClass());
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, with the creator reduced to its class, so
		// equal headers always get equal hashes.
		return Objects.hash(
				mId,
				mSubject,
				mFrom,
				mTo,
				mCc,
				mMailCategory,
				mTime,
				mHasAttachments,
				mIsFlagged,
				mIsNew,
				mFolderId,
				mAccountName,
				mThreadId,
				mSendDate,
				mIsNewsletter,
				mIsComparableWithMailMessage,
				mSupportMailViewTabletLandscape,
				mHasMultipleMessages,
				mIntentCreator.getClass()
		);
	}
}
