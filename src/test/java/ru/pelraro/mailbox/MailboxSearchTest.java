/*
 * Checks two things about a search built for a sender address: the order in which it drives a
 * filter builder, and what survives a Parcel round trip and counts in equality.
 */
package ru.pelraro.mailbox;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxSearchTest {

    @Test
    public void searchFromAnAddressLooksForTheAddressAsTextAndSenderThenBuilds() {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy stands in for the builder and records each call as the method name plus
        // its first argument; build is recorded bare because it gets no arguments, and every call
        // returns null.
        MailboxSearch.SearchFilterBuilder builder = (MailboxSearch.SearchFilterBuilder) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MailboxSearch.SearchFilterBuilder.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                        return null;
                    }
                });

        // The expected trace is a subject filter, then a from filter, both with the address, then
        // build, in exactly that order.
        MailboxSearch.createSearchForFrom("a@example.com").acceptVisitor(builder);

        List<String> expected = new ArrayList<>();
        expected.add("addSubjectFilter:a@example.com");
        expected.add("addFromFilter:a@example.com");
        expected.add("build");
        assertEquals(expected, calls);
    }

    @Test
    public void parcelKeepsCriteriaAndCountsButEqualityIgnoresCounts() {
        MailboxSearch search = MailboxSearch.createSearchForFrom("a@example.com");
        // A search fresh from the factory reports itself not initialized, while the copy read back
        // below reports initialized.
        assertFalse(search.isInitialized());
        search.setServerItemsCount(7);
        search.setLoadedItemsCount(3);

        Parcel parcel = Parcel.obtain();
        search.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        MailboxSearch copy = MailboxSearch.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("a@example.com", copy.getFrom());
        assertEquals(7, copy.getServerItemsCount());
        assertEquals(3, copy.getLoadedItemsCount());
        assertTrue(copy.isInitialized());
        // The copy equals, and hashes like, a new search with no counts set, so both counts are
        // left out of equals and hashCode.
        assertEquals(MailboxSearch.createSearchForFrom("a@example.com"), copy);
        assertEquals(MailboxSearch.createSearchForFrom("a@example.com").hashCode(), copy.hashCode());
    }
}
