/*
 * Checks FileSelection: setSelected changes the state without telling listeners, and
 * notifySelectionChanged informs each listener once. Java serialization keeps the selected entries
 * but not the listeners. A one-element array serves as the counter, so the anonymous listeners can
 * change it.
 */
package ru.pelraro.filemanager;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileSelectionTest {

    @Test
    public void changesAreAnnouncedOnlyOnNotifyAndSurviveRestore() throws Exception {
        FileSelection selection = new FileSelection();
        // An array because the anonymous classes can only capture effectively final variables.
        final int[] calls = new int[1];
        selection.addListener(new FileSelection.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(FileSelection changed) {
                calls[0]++;
            }
        });
        selection.setSelected(new SelectedFileInfo(1, "/a.jpg"), true);
        selection.setSelected(new SelectedFileInfo(2, "/b.jpg"), true);
        // Deselecting removes /b.jpg again. After three changes, no listener has been called.
        selection.setSelected(new SelectedFileInfo(2, "/b.jpg"), false);
        assertEquals(0, calls[0]);
        selection.notifySelectionChanged();
        // One notify gives one call, however many changes came before it.
        assertEquals(1, calls[0]);
        assertEquals(Collections.singleton("/a.jpg"), selection.getPaths());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(selection);
        FileSelection restored = (FileSelection) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A new but equal SelectedFileInfo is found, so lookup goes by value, not by identity.
        assertTrue(restored.isSelected(new SelectedFileInfo(1, "/a.jpg")));
        assertFalse(restored.isSelected(new SelectedFileInfo(2, "/b.jpg")));
        // A restored selection has no listeners but can be given new ones.
        restored.notifySelectionChanged();
        restored.addListener(new FileSelection.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(FileSelection changed) {
                calls[0] += 10;
            }
        });
        restored.notifySelectionChanged();
        // 1 from before the round trip, 0 from the notify with no listener, and 10 from the new
        // listener: 11 in all.
        assertEquals(11, calls[0]);
    }
}
