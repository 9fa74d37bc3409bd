/*
 * Checks that a CustomPlate whose info holds a single button treats it as the postpone button. Its
 * confirm text is then empty, and its postpone text is that button's title. Both texts are read
 * through a Context, which Robolectric's application supplies.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomPlateTest {

    @Test
    public void aPlateWithOneButtonHasNoConfirmText() {
        CustomPlateInfo.Button only = new CustomPlateInfo.Button();
        only.setTitle("Later");
        CustomPlateInfo info = new CustomPlateInfo();
        // The list holds this one button only, and no confirm button is given.
        info.setButtons(Collections.singletonList(only));
        CustomPlate plate = new CustomPlate();
        plate.setCustomPlateInfo(info);

        // With one button there is no confirm text, and the empty string comes back rather than
        // null.
        assertEquals("", plate.getConfirmBtnText(RuntimeEnvironment.getApplication()));
        // The single button's title becomes the postpone text.
        assertEquals("Later", plate.getPostponeBtnText(RuntimeEnvironment.getApplication()));
    }
}
