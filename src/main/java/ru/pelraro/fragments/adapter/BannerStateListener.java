/*
 * Notified separately when an ad becomes shown and when it becomes hidden.
 */
package ru.pelraro.fragments.adapter;

public interface BannerStateListener {

	void onAdShown();

	void onAdHidden();

}
