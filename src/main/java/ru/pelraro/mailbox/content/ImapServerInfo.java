/*
 * Describes one mail server endpoint as an immutable value: protocol, host, port, SSL and STARTTLS
 * flags, and an authentication mechanism. A caller chains the Builder setters, then calls build,
 * which copies the builder's current fields into a new instance. The builder can be reused, and
 * later changes to it do not affect objects already built. equals and hashCode cover all six
 * fields, so two servers match only when every setting does.
 */
package ru.pelraro.mailbox.content;

public class ImapServerInfo {
    /**
     * ImapPersistProviderInfo matches against these two values exactly and case-sensitively;
     * otherwise the protocol is free text.
     */
    public static final String IMAP_TYPE = "imap";
    public static final String SMTP_TYPE = "smtp";

    private final String mProtocol;
    private final String mHost;
    private final int mPort;
    private final boolean mUsingSsl;
    private final boolean mUsingStarttls;
    private final String mAuthMechanism;

    /**
     * No validation is done: unset strings stay null, the port stays 0 and both flags stay false,
     * and SSL and STARTTLS may both be true.
     */
    public static class Builder {
        private String mProtocol;
        private String mHost;
        private int mPort;
        private boolean mUsingSsl;
        private boolean mUsingStarttls;
        private String mAuthMechanism;

        public Builder() {

        }

        public Builder setProtocol(String protocol) {
            mProtocol = protocol;
            return this;
        }

        public Builder setHost(String host) {
            mHost = host;
            return this;
        }

        public Builder setPort(int port) {
            mPort = port;
            return this;
        }

        public Builder setUsingSsl(boolean usingSsl) {
            mUsingSsl = usingSsl;
            return this;
        }

        public Builder setUsingStarttls(boolean usingStarttls) {
            mUsingStarttls = usingStarttls;
            return this;
        }

        public Builder setAuthMechanism(String authMechanism) {
            mAuthMechanism = authMechanism;
            return this;
        }

        public ImapServerInfo build() {
            return new ImapServerInfo(this);
        }
    }

    /**
     * Reads the builder's values at this moment; they are strings, ints and booleans, so nothing
     * stays linked to the builder.
     */
    protected ImapServerInfo(Builder builder) {
        mProtocol = builder.mProtocol;
        mHost = builder.mHost;
        mPort = builder.mPort;
        mUsingSsl = builder.mUsingSsl;
        mUsingStarttls = builder.mUsingStarttls;
        mAuthMechanism = builder.mAuthMechanism;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isUsingSsl() {
        return mUsingSsl;
    }

    public boolean isUsingStarttls() {
        return mUsingStarttls;
    }

    public String getAuthMechanism() {
        return mAuthMechanism;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImapServerInfo that = (ImapServerInfo) o;

        // Primitive fields are compared first, then the three strings with null-aware checks where
        // null equals only null.
        if (mPort != that.mPort) return false;
        if (mUsingSsl != that.mUsingSsl) return false;
        if (mUsingStarttls != that.mUsingStarttls) return false;
        if (mProtocol != null ? !mProtocol.equals(that.mProtocol) : that.mProtocol != null) return false;
        if (mHost != null ? !mHost.equals(that.mHost) : that.mHost != null) return false;
        return mAuthMechanism != null ? mAuthMechanism.equals(that.mAuthMechanism)
                : that.mAuthMechanism == null;
    }

    @Override
    public int hashCode() {
        int result = mProtocol != null ? mProtocol.hashCode() : 0;
        result = 31 * result + (mHost != null ? mHost.hashCode() : 0);
        // Example with null protocol and host, port 993, both flags false and no mechanism: result
        // goes 0, 0, 993, 30783, 954273, then 29582463, which is returned.
        result = 31 * result + mPort;
        result = 31 * result + (mUsingSsl ? 1 : 0);
        result = 31 * result + (mUsingStarttls ? 1 : 0);
        result = 31 * result + (mAuthMechanism != null ? mAuthMechanism.hashCode() : 0);
        return result;
    }
}
