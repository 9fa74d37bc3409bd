/*
 * Parses a raw address string into three parts. The display name comes from the first parsed
 * address. The list holds every parsed email. The concise label is comma-joined and prefers each
 * address's name over its email. Null or empty input is treated as "".
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.EmailAddress;

public class ParsedAddress implements Serializable {

	final String mName;
	final List<String> mEmails;
	final String mAddressConcise;

	public ParsedAddress(String addrStr) {

		if (TextUtils.isEmpty(addrStr)) {
			addrStr = "";
		}

		EmailAddress[] addrs = AddressParser.parse(addrStr);

		// nothing parsed: the raw string becomes the name and the emails list stays empty
		if (addrs.length == 0) {
			// If nothing parses, the raw string is kept as the name and the email list stays
			// empty.
			mName = addrStr;
		} else {
			String name = addrs[0].getName();
			// A missing name on the first address becomes "".
			mName = name == null ? "" : name;
		}

		mEmails = new ArrayList<>();
		List<String> namesOrEmails = new ArrayList<String>();
		for (EmailAddress addr : addrs) {
			String name = addr.getName();
			String email = addr.getAddress();

			// Emails are added even when null or empty, so the list has one entry per parsed
			// address.
			mEmails.add(email);

			if (!TextUtils.isEmpty(name)) {
				namesOrEmails.add(name);
			} else if (!TextUtils.isEmpty(email)) {
				namesOrEmails.add(email);
			}
		}

		// For example, an address named "Ann" plus an unnamed "b@x" gives "Ann, b@x". An address
		// with neither a name nor an email adds nothing.
		mAddressConcise = TextUtils.join(", ", namesOrEmails);
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		List<String> emails = getEmails();
		// Returns "" when no email was parsed.
		return emails.isEmpty() ? "" : emails.get(0);
	}

	public List<String> getEmails() {
		return mEmails;
	}

	public String getAddrsConcise(Context context) {
		if (TextUtils.isEmpty(mAddressConcise)) {
			// Falls back to a localized string when no names or emails were collected.
			return context.getString(R.string.from_is_empty_in_list);
		} else {
			return mAddressConcise;
		}
	}
}
