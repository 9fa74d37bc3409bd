/*
 * Supplies a request's URL builder and user agent, and adds platform parameters and a signature to
 * a URI builder.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

public interface HostProvider {
	interface SignKeyProvider {
		String getSignKey();
	}

	interface ConnectionFlags {
		boolean isSecure();
		boolean isSandbox();
        boolean isProduction();
	}

	Uri.Builder getUrlBuilder();
	String getUserAgent();
	void getPlatformSpecificParams(Uri.Builder builder);
	void sign(Uri.Builder builder, SignKeyProvider keyProvider);
}
