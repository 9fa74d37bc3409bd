/*
 * Loads a preview without a session, as its parent does, and also swaps the parent's host provider
 * for a wrapper. The wrapper keeps the wrapped provider's URL builder and user agent but drops
 * platform parameters and signing. Both constructors pass straight through to
 * SessionlessPreviewCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;

public class HostOverridingPreviewCommand extends SessionlessPreviewCommand {
	public HostOverridingPreviewCommand(Context context, Params params) {
		super(context, params);
	}

	public HostOverridingPreviewCommand(OutputStream os, Context context, Params params) {
		super(os, context, params);
	}

	@Override
	protected HostProvider getHostProvider() {
		// Each call wraps whatever the parent returns in a fresh wrapper.
		return new HostProviderWrapper(super.getHostProvider());
	}

	// Keeps the URL and user agent of the wrapped provider but adds no platform params and no signature.
	private static class HostProviderWrapper implements HostProvider {
		/**
		 * The only source of URL and user agent; it is used only by the two forwarding methods
		 * below.
		 */
		private HostProvider delegate;

		private HostProviderWrapper(HostProvider delegate) {
			this.delegate = delegate;
		}

		@Override
		public Uri.Builder getUrlBuilder() {
			return delegate.getUrlBuilder();
		}

		@Override
		public String getUserAgent() {
			return delegate.getUserAgent();
		}

		@Override
		public void getPlatformSpecificParams(Uri.Builder builder) {
		}

		@Override
		public void sign(Uri.Builder builder, SignKeyProvider keyProvider) {
		}
	}
}
