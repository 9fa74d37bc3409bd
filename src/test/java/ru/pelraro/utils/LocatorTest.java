/*
 * Checks the Locator registry. A service registered under an interface comes back as the same
 * instance, looking up an unregistered type throws IllegalStateException naming it, and
 * registering an object that is not of the key type is refused.
 */
package ru.pelraro.utils;

import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LocatorTest {

    @Test
    public void handsBackRegisteredServiceAndNamesMissingOne() {
        Locator locator = new Locator();
        StringBuilder service = new StringBuilder();
        // StringBuilder implements CharSequence, so it is accepted under that key.
        locator.register(CharSequence.class, service);

        assertSame(service, locator.locate(CharSequence.class));
        try {
            locator.locate(Runnable.class);
            fail();
        } catch (IllegalStateException e) {
            // The message must contain the missing type's fully qualified class name.
            assertTrue(e.getMessage().contains("java.lang.Runnable"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesServiceOfAnotherType() {
        new Locator().register(Runnable.class, "not a runnable");
    }
}
