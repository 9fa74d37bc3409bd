/*
 * Chooses which footer a mail view shows beneath the message. Each constant's apply edits the
 * FooterContainer. It uses MailFooterActions to build the card view and to receive the card
 * button's click. ADD_CONTACT offers to save a named sender and logs a view event. UNSUBSCRIBE
 * offers unsubscribing from the address in the token. DISABLED swaps any card for a blank frame.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.my.mail.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.PhoneUtils;

@LogConfig(logLevel = Level.D, logTag = "MailFooterState")
public enum MailFooterState {

	ADD_CONTACT {
		@Override
		@Analytics
		public void apply(Context context, String token, @Nullable final MetaContact contact, final MailFooterState.MailFooterActions actions,
		                  final FooterContainer<MailViewFragment.FooterSections> footerContainer) {
			// No card is added when there is no contact or it has no name, but the analytics step
			// below still runs.
			if (contact != null && !TextUtils.isEmpty(contact.getName())) {
				MailInfo mailInfo = MailInfo.fromMeta(contact);
				final MailFooterView card = actions.createCard(mailInfo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actions.onAddContact();
					}
				});
				// Each part appended below ends with a newline, and the last newline is cut off
				// afterwards.
				final StringBuilder description = new StringBuilder("");
				// The email is skipped when it equals the name, so it isn't shown twice.
				if (!TextUtils.equals(mailInfo.getName(), mailInfo.getEmail())) {
					description.append(mailInfo.getEmail()).append("\n");
				}
				if (!TextUtils.isEmpty(contact.getAbout())) {
					description.append(contact.getAbout()).append("\n");
				}
				if (!TextUtils.isEmpty(contact.getPhone())) {
					description.append(PhoneUtils.formatPhone(contact.getPhone())).append("\n");
				}
				// Trims the trailing newline: email "a@b" plus an about text "x" gives "a@b\nx\n"
				// and becomes "a@b\nx". With no parts the description is empty.
				card.setDescription(description.length() > 0
						? description.substring(0, description.length() - 1)
						: "");
				card.setButtonText(card.getResources().getString(R.string.add_to_contacts));
				footerContainer.addItem(card, MailViewFragment.FooterSections.CARD);
			}

			LinkedHashMap<String, String> data = new LinkedHashMap<>();
			// The event, with an empty data map, is tracked only when the context does not
			// implement AnalyticsAware.
			if (!(context instanceof AnalyticsAware)) {
				AnalyticsTracker.from(context).trackEvent("AddContact_Dialogue_View", data);
			}
		}
	},
	UNSUBSCRIBE {
		@Override
		public void apply(Context context, String token, @Nullable final MetaContact contact, final MailFooterState.MailFooterActions actions,
		                  final FooterContainer<MailViewFragment.FooterSections> footerContainer) {
			// Built from the token alone; the contact argument is not used in this state.
			MailInfo mailInfo = MailInfo.fromToken(token);
			final MailFooterView card = actions.createCard(mailInfo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actions.onUnsubscribe();
				}
			});
			// The description string is formatted with the email taken from the token.
			card.setDescription(card.getResources().getString(R.string.unsubscribe_description, mailInfo.getEmail()));
			card.setButtonText(card.getResources().getString(R.string.action_unsubscribe_label));
			footerContainer.addItem(card, MailViewFragment.FooterSections.CARD);
		}
	},
	DISABLED {

		@Override
		public void apply(Context context, String token, MetaContact contact, MailFooterState.MailFooterActions actions,
		                  FooterContainer<MailViewFragment.FooterSections> footerContainer) {
			// The layout is inflated with no parent; the container decides where it goes.
			final View view = LayoutInflater.from(context).inflate(R.layout.footer_blank, null);
			// The card is removed first, so the blank frame replaces a card added by an earlier
			// state.
			footerContainer.removeItem(MailViewFragment.FooterSections.CARD);
			footerContainer.addItem(view, MailViewFragment.FooterSections.BLANK_FRAME);
		}
	};

	public abstract void apply(Context context, String token, MetaContact contact, MailFooterState.MailFooterActions actions,
	                           FooterContainer<MailViewFragment.FooterSections> footerContainer);

	public interface MailFooterActions {

		MailFooterView createCard(MailInfo mailInfo, View.OnClickListener onButtonClickListener);

		void onUnsubscribe();

		void onAddContact();
	}

	private static final Log LOG = Log.getLog(MailFooterState.class);
}
