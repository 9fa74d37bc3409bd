/*
 * Defines a command for translations data that needs no auth, session or platform parameters. It
 * takes its scheme and host from string resources and its path from ApiPath. Its params hold a
 * single constant, appbuild.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Keep;

import com.my.mail.R;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@CommandInfo(requiresAuth = false, requiresSession = false, requiresPlatformParams = false, name = "rb", schemeResId = R.string.rb_default_scheme, hostResId = R.string.rb_default_host)
@ApiPath(value = {"mobile", "218463"})
@LogConfig(logLevel = Level.D, logTag = "RBTranslationsRequest")
public class RBTranslationsCommand extends BaseCommand<RBTranslationsCommand.RbTranslationParams> {

    public RBTranslationsCommand(Context context) {
        super(context, new RbTranslationParams());
    }

    // Carries no per-request state; it only passes a null context to BaseParams.
    public static class RbTranslationParams extends BaseParams {

        @Keep
        @Param(httpMethod = HttpMethod.GET, paramName ="appbuild")
        private static final int APP_BUILD = 25916;

        public RbTranslationParams() {
            super(null);
        }
    }
}
