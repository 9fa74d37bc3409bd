/*
 * Checks AddressParser on a mixed list where commas and semicolons both separate entries but a
 * comma inside a quoted name does not. Names come from the angle-bracket or parenthesis forms, and
 * entries with no address are dropped.
 */
package ru.pelraro.utils.address;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AddressParserTest {

    @Test
    public void splitsListKeepingQuotedCommas() {
        EmailAddress[] addresses = AddressParser.parse("\"Doe, John\" <john@x.ru>, Ann <ann@y.ru>; bob@z.ru (Bob), plain@w.ru");

        assertEquals(4, addresses.length);
        assertEquals("Doe, John", addresses[0].getName());
        assertEquals("john@x.ru", addresses[0].getAddress());
        // toString gives back the quoted name before the bracketed address.
        assertEquals("\"Doe, John\" <john@x.ru>", addresses[0].toString());
        assertEquals("Ann", addresses[1].getName());
        assertEquals("Bob", addresses[2].getName());
        assertEquals("bob@z.ru", addresses[2].getAddress());
        // A bare address has a null name, and its user-friendly form is the address alone.
        assertNull(addresses[3].getName());
        assertEquals("plain@w.ru", addresses[3].toUserFriendlyString());
    }

    @Test
    public void dropsPartsWithoutAddress() {
        assertEquals(0, AddressParser.parse("John Smith").length);
        assertEquals(0, AddressParser.parse("").length);
        assertEquals(1, AddressParser.parse("Name <>, x@y.ru").length);
    }
}
