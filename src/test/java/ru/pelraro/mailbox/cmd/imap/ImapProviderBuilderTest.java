/*
 * Checks that ImapProviderBuilder picks a provider from a JSON list by matching a domain against
 * each entry's domain patterns. It returns null when nothing matches or when the list cannot be
 * read. Both tests build from the same PROVIDERS text, with a new builder for each call.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImapProviderBuilderTest {

    /**
     * Holds two providers. The first matches only other.org and has no servers, so a lookup must
     * pass over it. The second has the pattern example\.(com|net), an IMAP server, an SMTP server
     * and one folder. The doubled backslashes survive both Java and JSON escaping as a single
     * regex backslash.
     */
    private static final String PROVIDERS = "[{\"name\":\"other\",\"domains\":[\"other\\\\.org\"],\"servers\":[]},"
            + "{\"name\":\"example\",\"domains\":[\"example\\\\.(com|net)\"],"
            + "\"servers\":[{\"protocol\":\"imap\",\"host\":\"imap.example.com\",\"port\":993,\"ssl\":true},"
            + "{\"protocol\":\"smtp\",\"host\":\"smtp.example.com\",\"port\":587,\"starttls\":true}],"
            + "\"folders\":[{\"name\":\"Sent Items\",\"id\":500000}]}]";

    @Test
    public void domainPicksTheMatchingProviderWithItsServers() {
        // Upper-case EXAMPLE.net still picks the second entry, so domain matching ignores case.
        ImapProvider provider = new ImapProviderBuilder().build(PROVIDERS, "EXAMPLE.net");

        assertEquals("example", provider.getName());
        assertEquals("imap.example.com", provider.getImapServer().getHost());
        assertEquals(993, provider.getImapServer().getPort());
        assertEquals(587, provider.getSmtpServer().getPort());
        assertEquals(500000L, provider.getFolderNames().iterator().next().getFolderId());
    }

    @Test
    public void unknownDomainOrUnreadableListGiveNoProvider() {
        // example.org matches neither pattern: other\.org needs "other", and example\.(com|net)
        // needs com or net.
        assertNull(new ImapProviderBuilder().build(PROVIDERS, "example.org"));
        // Text that is not a JSON array, like null text below, yields null rather than an
        // exception.
        assertNull(new ImapProviderBuilder().build("{not a list", "example.com"));
        assertNull(new ImapProviderBuilder().build(null, "example.com"));
    }
}
