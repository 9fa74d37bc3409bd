/*
 * Holds fixed app settings as public static finals, each parsed from a string literal when the
 * class is initialized. The push factory and the account types come from lookups on PushType and
 * Authenticator.ValidAccountTypes.
 */
package ru.pelraro.mailapp;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushType;

public final class AppConfig {

    /**
     * The first three flags are boxed Booleans, unlike the primitive flags below, so reading them
     * as conditions unboxes them.
     */
    public static final Boolean debugLogging = Boolean.parseBoolean("false");
    public static final Boolean strictMode = Boolean.parseBoolean("false");
    public static final Boolean analyticsEnabled = Boolean.parseBoolean("false");
    public static final PushFactory pushFactory = PushType.GCM.getPushFactory();
    public static final boolean testMode = Boolean.parseBoolean("false");
    public static final boolean showLogo = Boolean.parseBoolean("true");
    public static final boolean allowBackup = Boolean.parseBoolean("true");
    public static final boolean skipSplash = Boolean.parseBoolean("false");
    /**
     * Parses to 10.
     */
    public static final int maxRetries = Integer.parseInt("10");
    public static final boolean useNewLogin = Boolean.parseBoolean("true");
    public static final Authenticator.ValidAccountTypes accountTypes = Authenticator.ValidAccountTypes.getEnumByValue("com.my.mail");
}
