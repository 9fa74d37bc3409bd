/*
 * A composite list adapter built from sections added in argument order; each header row shows its
 * section key as text in the folder-list header layout. ActionItem pairs a runnable with an icon
 * resource, a label and a style for action rows, and its toString returns the label.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

public class SectionItemAdapter extends CompositeListAdapter {

	public SectionItemAdapter(Context context, Section... sections) {
		super(context);
		for (Section section : sections) {
			addSection(section);
		}
	}

	@Override
	protected View getHeaderView(String key, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates with the parent for layout params but does not attach, leaving the list to
			// add the row.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_list_section_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(key);
		return convertView;
	}

	public static class ActionItem {

		final String label;
		final int iconRes;
		final int style;
		public final Runnable action;

		public ActionItem(Runnable action, int iconRes, String label) {
			// Style defaults to 0.
			this(action, iconRes, label, 0);
		}

		public ActionItem(Runnable action, int iconRes, String label, int style) {
			this.action = action;
			this.iconRes = iconRes;
			this.label = label;
			this.style = style;
		}

		public String getLabel() {
			return label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

}
