/*
 * Two tests. The first checks the static listFiles ordering and filtering on a temporary
 * directory. The second checks that a gallery opened in folder-only mode does not finish when a
 * media item is tapped. The TemporaryFolder rule gives each test a fresh directory.
 */
package ru.pelraro.filemanager;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;
import com.my.mail.RunMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.mediabrowser.MediaBrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

        // Directories come first, then files, each group sorted without regard to letter case
        // ("Cdir" before "zdir", "A.jpg" before "b.txt"). Names starting with a dot are left out.
        assertEquals(Arrays.asList("Cdir", "zdir", "A.jpg", "b.txt"), names(FileBrowserActivity.listFiles(root, false)));
        // With the flag set, only the directories remain, in the same order.
        assertEquals(Arrays.asList("Cdir", "zdir"), names(FileBrowserActivity.listFiles(root, true)));
        // A missing directory yields an empty list instead of an exception.
        assertTrue(FileBrowserActivity.listFiles(new File(root, "missing"), false).isEmpty());
    }

    @Test
    @Config(application = RunMain.RunMainApplication.class)
    public void aMediaTappedInTheFolderOnlyGalleryPicksNoFile() throws Exception {
        // The storage permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaBrowserActivity.class).putExtra(BaseBrowser.EXTRA_ONLY_FOLDER, true);
        MediaBrowserActivity gallery = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup().get();
        // The constructor is looked up by its exact parameter types, and setAccessible allows
        // calling it even though it is not public. The argument order must match the newInstance
        // call below.
        Constructor<ThumbnailViewModel> model = ThumbnailViewModel.class.getDeclaredConstructor(long.class, Uri.class, long.class, Point.class, long.class, int.class);
        model.setAccessible(true);
        // Gives the gallery a single media item backed by a real file in the temporary folder.
        gallery.openMedia(new ArrayList<>(Arrays.asList(model.newInstance(1L, Uri.fromFile(mTemp.newFile("a.jpg")), 0L, null, -1L, 0))));
        // Idling lets the list bind and lay out, so getChildAt(0) finds the item view.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // In folder-only mode the tap does not finish the gallery.
        assertFalse(gallery.isFinishing());
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
