/*
 * Access check that passes unless PIN protection is enabled and the PIN validation service reports
 * the app as still locked; in that case checkAccess throws PinAccessException. The service is
 * looked up through Locator on each check, using the context given to the constructor.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.PinValidationService;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "PinAccess")
public class PinAccess extends ContextualAccess {

    private final static Log LOG = Log.getLog(PinAccess.class);

    private final Context mContext;

    public PinAccess(Context context) {
        // The parent is given null; this class keeps the context itself and exposes it through
        // getContext.
        super(null);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void checkAccess() throws PinAccessException{
        if (!isPinValid()) {
            throw new PinAccessException();
        }
    }

    /**
     * The service is located only when PIN protection is on, so with the PIN disabled no lookup
     * happens and the check always passes.
     */
    private boolean isPinValid() {
        if(ProtectionSettingsActivity.isPinEnabled(mContext)) {
            PinValidationService pinValidationService = Locator.from(mContext).locate(PinValidationService.class);
            boolean isUnlocked = pinValidationService.isUnlocked();
            LOG.d("isPinValid() =" + isUnlocked);
            return isUnlocked;
        } else {
            LOG.d("isPinValid() isPinEnabled = false");
            return true;
        }
    }

    /**
     * Its four constructors just forward to the matching AccessibilityException constructors, so
     * callers can tell a PIN failure apart by its type.
     */
    public static class PinAccessException extends AccessibilityException {

        private static final long serialVersionUID = 7382991207582821361L;

        public PinAccessException() {
            super();
        }

        public PinAccessException(String message) {
            super(message);
        }

        public PinAccessException(Throwable cause) {
            super(cause);
        }

        public PinAccessException(String message, Throwable cause) {
            super(message, cause);
        }


    }
}
