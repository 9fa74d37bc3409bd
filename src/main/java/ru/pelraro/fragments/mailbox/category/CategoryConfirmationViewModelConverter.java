/*
 * Builds the texts, icon and color shown when the user confirms a category choice for one message.
 * The single static factory takes one of two branches. A null category gets the removal wording
 * with the no-category icon and background. Any other category draws its name, icon and color from
 * its transaction info. In both branches the sender label comes from the header's From value and
 * is formatted into the strings, and a private immutable holder keeps the five results.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class CategoryConfirmationViewModelConverter {
	public static CategoryConfirmationViewModel create(@Nullable MailItemTransactionCategory category,
			HeaderInfo headerInfo, Context context) {
		String senderName = getSenderName(headerInfo);
		// A null category takes the removal branch: its strings, drawable and color are fixed
		// resources, and only the sender name is formatted in.
		if (category == null) {
			return new CategoryConfirmationViewModelImpl(context.getString(R.string.mail_category_deleted, senderName),
					context.getString(R.string.mail_category_remove_filter_confirm, senderName),
					context.getString(R.string.mail_category_remove_filter_confirm_ok),
					R.drawable.ic_category_no_category, R.color.select_category_no_category_bg);
		}
		MailItemTransactionCategory.TransactionInfo transactionInfo = category.getTransactionInfo();
		// A non-null category must carry transaction info, since the name, icon and color all come
		// from it; without it the call fails at once.
		if (transactionInfo == null) {
			throw new IllegalStateException("null transaction info");
		}
		String categoryName = context.getString(transactionInfo.getNameResourceId());
		return new CategoryConfirmationViewModelImpl(context.getString(R.string.mail_category_added, categoryName),
				context.getString(R.string.category_change_confirm, senderName, categoryName),
				context.getString(R.string.add_filter_mark_all), transactionInfo.getDrawableResId(),
				transactionInfo.getColorResId());
	}

	/**
	 * Uses the display name parsed from the From value, or the bare email when that name is null
	 * or empty; a From holding only an address therefore yields that address.
	 */
	private static String getSenderName(HeaderInfo headerInfo) {
		ParsedAddress parsedAddress = new ParsedAddress(headerInfo.getFrom());
		return TextUtils.isEmpty(parsedAddress.getName()) ? parsedAddress.getEmail() : parsedAddress.getName();
	}

	/**
	 * Immutable holder: all five values are fixed at construction and only read afterwards.
	 */
	private static class CategoryConfirmationViewModelImpl implements CategoryConfirmationViewModel {
		private final String mMainText;
		private final String mConfirmText;
		private final String mButtonText;
		private final int mIconResId;
		private final int mColorRes;

		private CategoryConfirmationViewModelImpl(String mainText, String confirmText, String buttonText,
				@DrawableRes int iconResId, @ColorRes int colorId) {
			mMainText = mainText;
			mConfirmText = confirmText;
			mButtonText = buttonText;
			mIconResId = iconResId;
			mColorRes = colorId;
		}

		@Override
		public String getMainText() {
			return mMainText;
		}

		@Override
		public String getConfirmationText() {
			return mConfirmText;
		}

		@Override
		public String getButtonText() {
			return mButtonText;
		}

		@Override
		public int getDrawableResId() {
			return mIconResId;
		}

		@Override
		public int getColorRes() {
			return mColorRes;
		}
	}
}
