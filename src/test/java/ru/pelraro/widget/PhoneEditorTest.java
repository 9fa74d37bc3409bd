/*
 * Tests PhoneEditor's static maskPhone and the validity listener on an editor instance.
 */
package ru.pelraro.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneEditorTest {

    @Test
    public void masksAllDigitsButTheLastTwo() {
        // Only digits are replaced by the given mask character; '+', spaces and dashes stay. With
        // 0 every digit but the last two is masked, and with 4 the leading '+7 9' also stays
        // readable.
        assertEquals("+* *** ***-**-67", PhoneEditor.maskPhone("+7 916 123-45-67", 0, '*'));
        assertEquals("+7 9** ***-**-67", PhoneEditor.maskPhone("+7 916 123-45-67", 4, '*'));
    }

    @Test
    public void reportsOnlyChangesOfValidity() {
        PhoneEditor editor = new PhoneEditor(RuntimeEnvironment.getApplication());
        final List<Boolean> reports = new ArrayList<>();
        editor.setPhoneTextLengthChangedListener(new PhoneTextLengthChanged() {
            @Override
            public void onPhoneValidationChanged(boolean valid) {
                reports.add(valid);
            }
        });
        // Of the four texts, only the full eleven-digit number is expected to be valid. It
        // produces the first report, true, and the extra digit then produces false. The short
        // texts before and after cause no report because validity does not change.
        editor.setText("+7 916 123");
        editor.setText("+7 916 123-45-67");
        editor.setText("+7 916 123-45-678");
        editor.setText("+7 916");
        assertEquals(2, reports.size());
        assertEquals(Boolean.TRUE, reports.get(0));
        assertEquals(Boolean.FALSE, reports.get(1));
    }
}
