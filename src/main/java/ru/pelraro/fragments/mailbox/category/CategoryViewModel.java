/*
 * Row model for the category picker, built by one of three factories: from a transaction category
 * with its transaction info, from a meta-thread category, or as the fixed no-category entry. Each
 * model carries an icon resource, a name string resource, a tint color already resolved to an int,
 * a Type, and, for the first two kinds, the source category. Equality and hash use only the name
 * resource and type. A freshly built model therefore matches a preset selection of the same kind
 * and name, and the presenter relies on this to decide what to highlight.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MetaThreadCategory;

public class CategoryViewModel implements SelectCategoryPresenter.View.ViewModel {
	private @DrawableRes int mResId;
	private @StringRes int mName;
	private @ColorInt int mTintColor;
	private Type mType;
	private boolean mIsHighLighted;
	private MetaThreadCategory mMetaThread;
	private MailItemTransactionCategory mTransactionCategory;

	/**
	 * The second argument is stored as the name string resource and the third as the resolved tint
	 * color, whatever the parameters are called.
	 */
	private CategoryViewModel(int resId, int iconTint, @ColorInt int bgColor, Type type,
			@Nullable MetaThreadCategory metaThreadCategory, @Nullable MailItemTransactionCategory transactionCategory) {
		mResId = resId;
		mName = iconTint;
		mTintColor = bgColor;
		mType = type;
		mMetaThread = metaThreadCategory;
		mTransactionCategory = transactionCategory;
	}

	/**
	 * The color resource is resolved here, so getIconTintColor returns a ready color value, not a
	 * resource id.
	 */
	public static CategoryViewModel from(@NonNull MailItemTransactionCategory transactionCategory, @NonNull MailItemTransactionCategory.TransactionInfo transactionInfo, Context context) {
		return new CategoryViewModel(transactionInfo.getDrawableResId(), transactionInfo.getNameResourceId(),
				context.getResources().getColor(transactionInfo.getColorResId()), Type.TRANSACTION,
				null, transactionCategory);
	}

	public static CategoryViewModel from(@NonNull MetaThreadCategory metaThreadCategory, Context context) {
		MetaThreadCategory.CategoryInfo categoryInfo = metaThreadCategory.getCategoryInfo();
		int colorRes;
		// A configured foreground color for the category's folder takes precedence; only when the
		// configuration has none is the tint resource from the category info resolved.
		Configuration.MetaThreadColors colors = ConfigurationRepository.from(context).getConfiguration().getColorsForMetaThread(categoryInfo.getFolderId());
		if (colors != null) {
			colorRes = colors.getForegroundColor();
		} else {
			colorRes = context.getResources().getColor(categoryInfo.getIconTint());
		}
		return new CategoryViewModel(categoryInfo.getImgRes(),
				categoryInfo.getStringRes(), colorRes, Type.METATHREAD, metaThreadCategory, null);
	}

	public static CategoryViewModel noCategory(Context context) {
		return new CategoryViewModel(R.drawable.ic_category_no_category, R.string.no_category,
				context.getResources().getColor(R.color.select_category_no_category_bg), Type.NO_CATEGORY, null, null);
	}

	@Override
	public int getIcon() {
		return mResId;
	}

	@Override
	public int getIconTintColor() {
		return mTintColor;
	}

	@Override
	public int getName() {
		return mName;
	}

	@Override
	public Type getType() {
		return mType;
	}

	/**
	 * Set by the presenter after construction; the flag takes no part in equals or hashCode.
	 */
	public void setHighlighted(boolean highlighted) {
		mIsHighLighted = highlighted;
	}

	@Override
	public boolean isHighlighted() {
		return mIsHighLighted;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CategoryViewModel that = (CategoryViewModel) o;

		// Icon, tint, highlight and source category are ignored, so two models with the same name
		// resource and type are equal even when built from different objects.
		if (mName != that.mName) return false;
		if (mType != that.mType) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: it combines only the name resource and the type's hash.
		int result = mName;
		result = 31 * result + mType.hashCode();
		return result;
	}

	public MetaThreadCategory getMetaThread() {
		return mMetaThread;
	}

	public MailItemTransactionCategory getTransactionCategory() {
		return mTransactionCategory;
	}
}
