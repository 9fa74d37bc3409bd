/*
 * Checks, under Robolectric, that FileTypeChecker tells an image from a non-image by extension,
 * refuses an empty extension and calls an unknown extension unsupported for the running
 * application.
 */
package ru.pelraro.filemanager.mime;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * With the plain Application class Robolectric gives the test a Context and runs no custom
 * application start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTypeCheckerTest {

    @Test
    public void imagesAreKnownByExtensionAndUnknownTypesAreUnsupported() {
        assertTrue(FileTypeChecker.isImage("jpg"));
        assertFalse(FileTypeChecker.isImage("txt"));
        assertFalse(FileTypeChecker.isImage(""));
        // Nothing is installed that views an unknown type.
        assertTrue(FileTypeChecker.isUnsupportedFormat("qqq", RuntimeEnvironment.getApplication()));
    }
}
