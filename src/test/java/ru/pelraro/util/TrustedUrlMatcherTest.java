/*
 * Checks that TrustedUrlMatcher returns the name of the pattern a URL matches as a whole and null
 * otherwise, using one pattern named help.
 */
package ru.pelraro.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrustedUrlMatcherTest {

    /**
     * The pattern allows http or https followed directly by the help host, then any path.
     */
    private final TrustedUrlMatcher mMatcher = new TrustedUrlMatcher(
            Collections.singletonMap("help", Pattern.compile("https?://help\\.example\\.com/.*")));

    @Test
    public void namesOnlyWholeHttpLinksOfTrustedPattern() {
        assertEquals("help", mMatcher.match("https://help.example.com/faq"));
        // Here the trusted URL sits only inside a query parameter, so the expected null shows that
        // a match on part of the string is not enough. The javascript scheme fails the https?
        // prefix, and the empty string matches nothing.
        assertNull(mMatcher.match("https://evil.com/?r=https://help.example.com/faq"));
        assertNull(mMatcher.match("javascript://help.example.com/faq"));
        assertNull(mMatcher.match(""));
    }
}
