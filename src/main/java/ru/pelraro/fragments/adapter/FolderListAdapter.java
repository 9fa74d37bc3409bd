/*
 * Renders appwall sections as a sectioned list, with a header row per section, one row per banner
 * and a footer "more" row that reuses the banner layout. Rows are recycled through convertView,
 * and their child views are reached through small holder classes. Each banner row that is rendered
 * logs a "FolderList_Action" analytics event carrying its position, unless the context itself
 * implements AnalyticsAware.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.models.ImageData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;

public class FolderListAdapter extends AbstractSectionsAdapter {

	private final LayoutInflater inflater;

	public FolderListAdapter(Context context) {
		// Starts with an empty, mutable list of sections.
		this(context, new ArrayList<AppwallSection>());
	}

	public FolderListAdapter(Context context, List<AppwallSection> items) {
		super(items, context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected View getHeaderView(int sectionIndex, AppwallSection section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_list_section_item, parent, false);
			// Attaching a listener makes the header view clickable, so taps land on the header
			// instead of passing through to the list.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// do nothing
				}
			});
		}
		SectionHolder holder = getSectionHolder(convertView);
		holder.title.setText(section.getTitle());
		// Shows the right-hand label only when some banner in the section has both highlight
		// flags; GONE removes the label's space.
		holder.rightLabel.setVisibility(section.hasHighlightedItem() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Looks up the title and label views when the view has no tag; otherwise the tag must already
	 * be a SectionHolder, or the cast throws.
	 */
	private SectionHolder getSectionHolder(View convertView) {
		Object tag = convertView.getTag();
		SectionHolder holder;
		if (tag == null) {
			holder = new SectionHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.rightLabel = convertView.findViewById(R.id.section_right_label);
		} else {
			holder = (SectionHolder) tag;
		}
		return holder;
	}

	@Analytics
	@Override
	protected View getBannerView(int position, NativeAppwallBanner item, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
		}
		BannerHolder holder = getBannerHolder(convertView);
		holder.title.setText(item.getTitle());
		// TextUtils.isEmpty treats both null and "" as empty, so either one hides the description
		// row.
		holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
		holder.description.setText(item.getDescription());
		setIcon(holder.icon, item.getIcon());
		// With a cross-notification icon, that icon is shown and the highlight dot is hidden;
		// without one, the dot shows only for highlighted items. INVISIBLE keeps the space of both
		// views, so the row layout does not shift.
		holder.highlight.setVisibility(item.isItemHighlight() && item.getCrossNotifIcon() == null ? View.VISIBLE : View.INVISIBLE);
		holder.crossIcon.setVisibility(item.getCrossNotifIcon() == null ? View.INVISIBLE : View.VISIBLE);
		setIcon(holder.crossIcon, item.getCrossNotifIcon());
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("App_View"));
		params.put("adPosition", String.valueOf(position));
		// The event is sent only when the context does not implement AnalyticsAware.
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).logEvent("FolderList_Action", params);
		}
		return convertView;
	}

	/**
	 * Falls back to the placeholder drawable when either the icon data or its bitmap is null.
	 */
	private void setIcon(ImageView iconView, ImageData icon) {
		if (icon == null || icon.getBitmap() == null) {
			iconView.setImageResource(R.drawable.ic_adman_folders_placeholder);
		} else {
			iconView.setImageBitmap(icon.getBitmap());
		}
	}

	@Override
	protected View getFooterView(int sectionIndex, AppwallSection section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
		}
		BannerHolder holder = getBannerHolder(convertView);
		holder.title.setText(getContext().getString(R.string.more));
		holder.icon.setImageResource(R.drawable.ic_all_apps);
		holder.description.setVisibility(View.GONE);
		holder.highlight.setVisibility(View.INVISIBLE);
		holder.crossIcon.setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Same lookup as for sections: views are found when the tag is null, otherwise the tag must be
	 * a BannerHolder.
	 */
	private BannerHolder getBannerHolder(View convertView) {
		Object tag = convertView.getTag();
		BannerHolder holder;
		if (tag == null) {
			holder = new BannerHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
			holder.crossIcon = (ImageView) convertView.findViewById(R.id.icon_crosspromo);
			holder.highlight = convertView.findViewById(R.id.icon_highlighted);
			holder.description = (TextView) convertView.findViewById(R.id.description);
		} else {
			holder = (BannerHolder) tag;
		}
		return holder;
	}

	private static class SectionHolder {
		TextView title;
		View rightLabel;
	}

	private static class BannerHolder {
		TextView title;
		ImageView icon;
		ImageView crossIcon;
		View highlight;
		TextView description;
	}
}
