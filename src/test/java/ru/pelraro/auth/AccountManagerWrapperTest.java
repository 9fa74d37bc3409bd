/*
 * Exercises the account wrapper that Authenticator creates over Robolectric's account manager:
 * adding, listing, reading the password, invalidating, the deleting mark, and how the sign-in type
 * is resolved. setUp runs Authenticator.init before createWrapper, so each test gets a fresh
 * wrapper on an initialized authenticator.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerWrapperTest {

    private AccountManagerWrapper mWrapper;
    /**
     * Its type matches the one passed to getAccountsByType below.
     */
    private final Account mAccount = new Account("user@example.org", "com.my.mail");

    @Before
    public void setUp() {
        // Called before createWrapper in every test.
        Authenticator.init(false);
        mWrapper = Authenticator.createWrapper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addedAccountIsListedAndInvalidatingMarksItUnauthorized() {
        // The cast picks the Bundle user-data overload. Adding the same account a second time
        // returns false.
        assertTrue(mWrapper.addAccount(mAccount, "secret", (Bundle) null));
        assertFalse(mWrapper.addAccount(mAccount, "secret", (Bundle) null));
        // A wrapper obtained separately through getAccountManagerWrapper lists the account added
        // through mWrapper, so both wrappers use the same store.
        assertArrayEquals(new Account[]{mAccount}, Authenticator.getAccountManagerWrapper(
                RuntimeEnvironment.getApplication()).getAccountsByType("com.my.mail"));
        assertEquals("secret", mWrapper.getPassword(mAccount));

        mWrapper.setAuthToken(mAccount, "ru.pelraro", "token");
        // Invalidation clears the stored password and writes the unauthorized marker into the user
        // data, as the next two asserts show.
        mWrapper.invalidateAccount(mAccount);
        assertNull(mWrapper.getPassword(mAccount));
        assertEquals("value_unauthorized", mWrapper.getUserData(mAccount, "key_unauthorized"));
    }

    @Test
    public void accountMarkedAsDeletingNeedsLogoutRetry() {
        mWrapper.addAccount(mAccount, "secret", (Bundle) null);
        assertFalse(Authenticator.needsLogoutRetry(mWrapper, mAccount));
        // The deleting mark alone makes the account both need a logout retry and count as invalid.
        Authenticator.markAsDeleting(mWrapper, mAccount);
        assertTrue(Authenticator.needsLogoutRetry(mWrapper, mAccount));
        assertTrue(Authenticator.isAccountInvalid(mWrapper, mAccount));
    }

    @Test
    public void typeComesFromOptionsThenSuppressedPatternThenDomain() {
        Bundle options = new Bundle();
        options.putString("mailru_accountType", "SMS");
        // The option wins even for a gmail address, which would otherwise resolve to OAUTH.
        assertEquals(Authenticator.Type.SMS, Authenticator.resolveType("a@gmail.com", options, null));
        assertEquals(Authenticator.Type.OAUTH, Authenticator.resolveType("a@gmail.com", null, null));
        assertEquals(Authenticator.Type.DEFAULT,
                Authenticator.resolveType("a@gmail.com", null, Pattern.compile(".*@gmail\\.com")));
        // The mixed-case domain still resolves, so the domain match ignores letter case.
        assertEquals(Authenticator.Type.OUTLOOK_OAUTH, Authenticator.resolveType("a@Outlook.com", null, null));
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.resolveType("a@example.org", null, null));
    }
}
