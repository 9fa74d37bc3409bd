/*
 * Checks RefreshUserDataSettings, which keeps the date of the last user-data refresh for the
 * application. With nothing stored it reports time 0, so a refresh is due at once. A date that has
 * been set is read back by a later from() call.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshUserDataSettingsTest {

    @Test
    public void refreshIsDueAtOnceAndTheStoredDateIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // Time 0 is the epoch, earlier than any real refresh date.
        assertEquals(0L, RefreshUserDataSettings.from(app).getUserRefreshDate().getTime());

        // The value set here must come back exactly, to the millisecond, from a separate from()
        // call.
        RefreshUserDataSettings.from(app).setRefreshDate(new Date(123456789L));

        assertEquals(123456789L, RefreshUserDataSettings.from(app).getUserRefreshDate().getTime());
    }
}
