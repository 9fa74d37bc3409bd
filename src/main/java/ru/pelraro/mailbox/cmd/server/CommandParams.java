/*
 * Pairs any value with an account string. Equality and the hash cover both fields, and comparing
 * getClass keeps a subclass instance from equalling a plain CommandParams.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Params of a command on one account: the value and the account login.
 */
public class CommandParams<T> {
    private final T mParams;
    private final String mAccount;

    public CommandParams(T params, String account) {
        mParams = params;
        mAccount = account;
    }

    public T getParams() {
        return mParams;
    }

    public String getAccount() {
        return mAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so both objects must be of exactly the same class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommandParams<?> that = (CommandParams<?>) o;
        // Null-safe on both fields: two nulls match, and a null never matches a non-null.
        return (mParams == null ? that.mParams == null : mParams.equals(that.mParams))
                && (mAccount == null ? that.mAccount == null : mAccount.equals(that.mAccount));
    }

    @Override
    public int hashCode() {
        // e.g. null params with account "a" hash to 31*0 + "a".hashCode() = 97.
        return 31 * (mParams == null ? 0 : mParams.hashCode()) + (mAccount == null ? 0 : mAccount.hashCode());
    }
}
