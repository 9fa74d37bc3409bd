/*
 * Immutable holder of three connection flags, each returned exactly as given.
 */
package ru.pelraro.mailbox.cmd.server;

public class SimpleConnectionFlags implements HostProvider.ConnectionFlags {
	private final boolean secure;
	private final boolean production;
	private final boolean sandbox;

	/**
	 * The argument order is secure, production, sandbox, which differs from the getter order in
	 * ConnectionFlags.
	 */
	public SimpleConnectionFlags(boolean secure, boolean production, boolean sandbox) {
		this.secure = secure;
		this.production = production;
		this.sandbox = sandbox;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public boolean isSandbox() {
		return sandbox;
	}

    @Override
    public boolean isProduction() {
        return production;
    }
}
