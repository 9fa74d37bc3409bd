/*
 * Action list dialog whose entries are built at run time with Builder, and which closes on a tap
 * outside it. Each Item carries an id, a label resource, an extra string and a type.
 * getClickedItem reads the chosen Item back from the result intent.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebViewMenu extends ActionListDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public static Item getClickedItem(Intent data) {
		// Returns null when the intent has no such extra; a value of another type throws
		// ClassCastException.
		return (Item) data.getSerializableExtra("extra_item_click_action");
	}

	public static class Item implements Serializable, ListAction {
		private final int mId;
		private final int mResId;
		private final String mExtra;
		private final int mType;

		private Item(int id, int resId, String extra, int type) {
			mId = id;
			mResId = resId;
			mExtra = extra;
			mType = type;
		}

		@Override
		public String toString(Context cont) {
			return cont.getResources().getString(mResId);
		}

		@Override
		public String getTag(Context cont) {
			return null;
		}

		@Override
		public int getId() {
			return mId;
		}

		@Override
		public int getIconResId() {
			return 0;
		}

		public String getExtra() {
			return mExtra;
		}

		public int getType() {
			return mType;
		}
	}

	public static class Builder {

		/**
		 * Items keep insertion order, which becomes the order of the array stored under "actions".
		 */
		private List<Item> items = new ArrayList<>();
		private String title;

		public ActionListDialog build() {
			WebViewMenu dialog = new WebViewMenu();
			dialog.setArguments(buildArguments());
			return dialog;
		}

		protected Bundle buildArguments() {
			Bundle args = new Bundle();
			args.putSerializable("actions", items.toArray());
			// Without setTitle the title key is left out of the arguments.
			if (title != null) {
				args.putString("title_string", title);
			}
			return args;
		}

		public void addItem(int id, @StringRes int resId, String extra, int type) {
			items.add(new Item(id, resId, extra, type));
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
