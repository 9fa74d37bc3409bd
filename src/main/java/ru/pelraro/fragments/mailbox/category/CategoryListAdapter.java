/*
 * List adapter for the category picker. It draws each section header as a thin horizontal divider
 * instead of text and disables rows whose model is highlighted.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.CompositeListAdapter;
import ru.pelraro.utils.UiUtils;

public class CategoryListAdapter extends CompositeListAdapter {
	public CategoryListAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getHeaderView(String headerName, int sectionIndex, View oldView, ViewGroup parent) {
		// Headers show no section name; a recycled view is returned unchanged and a divider is
		// built only when none is given.
		return oldView == null ? createDivider(parent) : oldView;
	}

	@Override
	public boolean isEnabled(int position) {
		// A highlighted row stays visible but cannot be clicked; the cast assumes every item is a
		// SelectCategoryPresenter.View.ViewModel.
		return super.isEnabled(position) && !((SelectCategoryPresenter.View.ViewModel) getItem(position)).isHighlighted();
	}

	@NonNull
	private View createDivider(ViewGroup parent) {
		Context context = parent.getContext();
		FrameLayout frameLayout = new FrameLayout(context);
		// A 15dp container with a 1dp line centered vertically inside it spaces the sections
		// apart.
		int height = UiUtils.dpToPx(15.0F, context);
		frameLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		View divider = new View(context);
		int color = context.getResources().getColor(R.color.divider_primary);
		divider.setBackgroundColor(color);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				UiUtils.dpToPx(1.0F, context));
		lp.gravity = Gravity.CENTER_VERTICAL;
		frameLayout.addView(divider, lp);
		return frameLayout;
	}
}
