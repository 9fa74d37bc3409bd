/*
 * Signing input whose query parameters are the given extra pairs followed by the URL's own pairs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ExtraParamsQuery extends UrlSigningInput {

	private List<NameValuePair> extraParams;

	public ExtraParamsQuery(Uri url, List<NameValuePair> extraParams) {
		super(url);
		this.extraParams = extraParams;
	}

	@Override
	public List<NameValuePair> getQueryParams(Uri url) {
		List<NameValuePair> originalParams = super.getQueryParams(url);
		// Extra pairs come first, and a URL pair is skipped when contains finds an equal extra
		// pair. For example, extras [a=1] and URL [a=1, b=2] give [a=1, b=2].
		List<NameValuePair> result = new ArrayList<>(extraParams);
		for (NameValuePair pair : originalParams) {
			if (!extraParams.contains(pair)) {
				result.add(pair);
			}
		}
		return result;
	}
}
