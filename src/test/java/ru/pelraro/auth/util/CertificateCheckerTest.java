/*
 * Checks two rejections by CertificateChecker. A package that is not installed raises
 * UnknownPackage, and a caller whose package differs from the one named in CheckParams raises
 * NotInternalClient. Each test passes only by throwing its expected exception.
 */
package ru.pelraro.auth.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CertificateCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test(expected = CertificateChecker.UnknownPackage.class)
    public void rejectsPackageThatIsNotInstalled() throws Exception {
        // The params and the check name the same absent package, so only the installed-package
        // lookup can fail.
        new CertificateChecker(new CertificateChecker.CheckParams(context, "com.example.absent"))
                .check("com.example.absent");
    }

    @Test(expected = CertificateChecker.NotInternalClient.class)
    public void rejectsCallerPosingAsAnotherClient() throws Exception {
        String own = context.getPackageName();
        // The caller passes its own package, while the params name "com.example.other". The
        // expected failure is the client mismatch, not an unknown package.
        new CertificateChecker(new CertificateChecker.CheckParams(context, "com.example.other")).check(own);
    }
}
