/*
 * Drives two activities through Robolectric lifecycle calls. The handler must report foreground
 * once, when the first activity starts, and background once, when the last started activity stops.
 * The test also checks which activity the handler sees on top and which it still counts as alive.
 */
package ru.pelraro.utils.lifecycle;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StackedActivityLifecycleHandlerTest {

    @Test
    public void foregroundOnFirstStartBackgroundAfterLastStop() {
        StackedActivityLifecycleHandler handler = new StackedActivityLifecycleHandler();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(handler);
        final List<String> events = new ArrayList<>();
        handler.addStackListener(new StackedActivityLifecycleHandler.ActivityStackListener() {
            @Override
            public void onForeground(Activity newActivity) {
                events.add("foreground");
            }

            @Override
            public void onBackground(Activity oldActivity) {
                events.add("background");
            }
        });

        // Mirrors a switch between screens: first is paused, second is started and resumed, and
        // only then is first stopped. The count of started activities goes 1, 2, 1 and never
        // reaches zero in between.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        first.pause();
        second.start().resume();
        first.stop();
        // So far only the foreground event has fired, and the second activity, resumed later, is
        // on top.
        assertEquals(1, events.size());
        assertTrue(handler.isActivityOnTop(second.get()));
        assertFalse(handler.isActivityOnTop(first.get()));

        // Stopping second leaves no started activity, which raises the background event.
        second.pause().stop();
        assertEquals(2, events.size());
        assertEquals("background", events.get(1));
        assertEquals("foreground", events.get(0));
        // A stopped activity still counts as alive until it is destroyed.
        assertTrue(handler.isAlive(first.get()));
        first.destroy();
        assertFalse(handler.isAlive(first.get()));
    }
}
