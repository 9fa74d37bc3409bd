/*
 * Checks that RelativeLayoutPosition saves its mail-view-shown flag into the view-hierarchy state,
 * and that a new instance with the same id gets the flag back.
 */
package ru.pelraro.fragments.view;

import android.app.Application;
import android.os.Parcelable;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RelativeLayoutPositionTest {

    @Test
    public void shownPanelSurvivesRecreation() {
        RelativeLayoutPosition before = new RelativeLayoutPosition(RuntimeEnvironment.getApplication());
        // Hierarchy state is keyed by view id, and the restoring view gets the same id so that its
        // entry is found.
        before.setId(42);
        before.setMailViewShown(true);
        SparseArray<Parcelable> state = new SparseArray<>();
        before.saveHierarchyState(state);

        RelativeLayoutPosition after = new RelativeLayoutPosition(RuntimeEnvironment.getApplication());
        after.setId(42);
        // The flag starts false, so the later true can only come from the restore.
        assertFalse(after.isMailViewShown());
        after.restoreHierarchyState(state);
        assertTrue(after.isMailViewShown());
    }
}
