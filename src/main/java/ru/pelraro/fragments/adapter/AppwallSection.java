/*
 * Groups native appwall banners under one numeric section id with an optional title, keeping one
 * list of all banners and a separate list of banners added as highlighted. Equality and hashing
 * use the title, the highlight flag and both lists, but not the section id, so two sections with
 * different ids and the same content compare equal. hasHighlightedItem scans the full banner list
 * for flags, while hasHighlightedBanners only checks whether the separate highlighted list has any
 * entries.
 */
package ru.pelraro.fragments.adapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Section", logLevel = Level.V)
public class AppwallSection {

	private static final Log log = Log.getLog(AppwallSection.class);

	private final int sectionId;
	private String title;
	private boolean highlightEnabled;
	private List<NativeAppwallBanner> banners = new ArrayList<>();
	private ArrayList<NativeAppwallBanner> highlightedBanners = new ArrayList<>();

	public AppwallSection(int sectionId) {
		this.sectionId = sectionId;
	}

	/**
	 * Returns the live list itself, so changes made through it also change this section's equality
	 * and hash.
	 */
	public List<NativeAppwallBanner> getBanners() {
		return banners;
	}

	public void addBanner(NativeAppwallBanner banner) {
		banners.add(banner);
	}

	public int getSectionId() {
		return sectionId;
	}

	public ArrayList<NativeAppwallBanner> getHighlightedBanners() {
		return highlightedBanners;
	}

	public void addHighlightedBanner(NativeAppwallBanner banner) {
		highlightedBanners.add(banner);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHighlightEnabled(boolean highlightEnabled) {
		this.highlightEnabled = highlightEnabled;
	}

	/**
	 * True if at least one banner is flagged both as an item highlight and as requiring a category
	 * highlight; an empty list gives false, and the loop keeps scanning after a match because |=
	 * only accumulates.
	 */
	public boolean hasHighlightedItem() {
		boolean has = false;
		for (NativeAppwallBanner banner : banners) {
			has |= banner.isItemHighlight() && banner.isRequireCategoryHighlight();
		}
		return has;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AppwallSection)) return false;

		AppwallSection that = (AppwallSection) o;

		if (highlightEnabled != that.highlightEnabled) return false;
		if (highlightedBanners != null ? !highlightedBanners.equals(that.highlightedBanners) : that.highlightedBanners != null)
			return false;
		if (banners != null ? !banners.equals(that.banners) : that.banners != null) return false;
		if (title != null ? !title.equals(that.title) : that.title != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so sections that are equal also get
		// equal hashes.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (highlightEnabled ? 1 : 0);
		result = 31 * result + (banners != null ? banners.hashCode() : 0);
		result = 31 * result + (highlightedBanners != null ? highlightedBanners.hashCode() : 0);
		return result;
	}

	public boolean hasHighlightedBanners() {
		return !highlightedBanners.isEmpty();
	}

}
