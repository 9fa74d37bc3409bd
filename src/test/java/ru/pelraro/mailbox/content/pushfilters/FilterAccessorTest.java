/*
 * Checks FilterAccessor on folder filters. Selecting by account and enabled state, then mapping to
 * item ids, must leave one id, and a group filter that was never stored must read as on.
 */
package ru.pelraro.mailbox.content.pushfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.Test;

public class FilterAccessorTest {

    @Test
    public void selectsEnabledFoldersOfOneAccount() {
        FilterAccessor accessor = new FilterAccessor(Collections.<PushGroupFilterEntity>emptyList(), Arrays.asList(
                new PushFilterEntity(0L, PushFilter.Type.FOLDER, "a@b.c", true),
                new PushFilterEntity(950L, PushFilter.Type.FOLDER, "a@b.c", false),
                new PushFilterEntity(0L, PushFilter.Type.FOLDER, "x@y.z", true)), 7L);

        Collection<Long> ids = CollectionUtils.collect(CollectionUtils.select(accessor.get(PushFilter.Type.FOLDER),
                new FilterAccessor.PushFilterByParams("a@b.c", true)), FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);

        // The disabled 950 and the other account's filter are both excluded, leaving only id 0.
        assertEquals(Collections.singletonList(0L), ids);
        // No stored group filter: the group counts as switched on.
        assertTrue(accessor.getGroupFilter(PushFilter.Type.FOLDER).getState());
    }
}
