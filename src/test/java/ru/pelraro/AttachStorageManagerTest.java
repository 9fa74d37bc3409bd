/*
 * Checks under Robolectric that AttachStorageManager refuses paths inside the app's data
 * directory, including ones that reach it through "..", and allows other paths and null. It also
 * checks that config files and per-account attachment folders sit under the manager's own
 * directories.
 */
package ru.pelraro;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A plain Application keeps the app's own start-up out of these checks; JUnit builds fresh fields
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachStorageManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AttachStorageManager mStorage = new AttachStorageManager(mApp);

    @Test
    public void filesOfTheAppsPrivateDataCannotBeAttached() {
        String database = new File(mApp.getApplicationInfo().dataDir, "databases/mailbox.db").getPath();
        assertTrue(mStorage.isInvalidPath(database));
        // This path begins in files/ but resolves into databases/, and the test expects it to be
        // judged by where it resolves.
        assertTrue(mStorage.isInvalidPath(mApp.getApplicationInfo().dataDir + "/files/../databases/x.db"));
    }

    @Test
    public void otherFilesAndContentWithoutPathCanBeAttached() {
        assertFalse(mStorage.isInvalidPath("/sdcard/Download/report.pdf"));
        assertFalse(mStorage.isInvalidPath(null));
    }

    @Test
    public void configurationFilesLiveInTheStorageRoot() {
        assertEquals(new File(mStorage.getRootDir(), "settings.json").getPath(), mStorage.getFilePath("settings.json"));
        assertEquals(new File(mStorage.getAttachmentsDirectory(), "a@b.c"), mStorage.getAttachmentsDirectory("a@b.c"));
    }
}
