package ru.pelraro.filemanager;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileBrowserActivityTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void foldersComeFirstHiddenAreLeftOutAndFolderModeShowsFoldersOnly() throws Exception {
        File root = mTemp.getRoot();
        assertTrue(new File(root, "b.txt").createNewFile());
        assertTrue(new File(root, "A.jpg").createNewFile());
        assertTrue(new File(root, ".hidden").createNewFile());
        assertTrue(new File(root, "zdir").mkdir());
        assertTrue(new File(root, "Cdir").mkdir());

        assertEquals(Arrays.asList("Cdir", "zdir", "A.jpg", "b.txt"), names(FileBrowserActivity.listFiles(root, false)));
        assertEquals(Arrays.asList("Cdir", "zdir"), names(FileBrowserActivity.listFiles(root, true)));
        assertTrue(FileBrowserActivity.listFiles(new File(root, "missing"), false).isEmpty());
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
