/*
 * Acts as a SimpleAccessor that hands every doAccess call to a wrapped accessor. It shares that
 * accessor's error listener and data manager through the super constructor. It also changes how
 * callback holders are built: a callback that implements AccessibilityErrorDelegate becomes its
 * own error delegate, while any other non-null callback is logged as an error and gets the base
 * class holder.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SimpleAccessorWrapper")
public class SimpleAccessorWrapper extends SimpleAccessor {

    private static final Log LOG = Log.getLog(SimpleAccessorWrapper.class);
    private final SimpleAccessor mWrapped;

    public SimpleAccessorWrapper(SimpleAccessor wrapped) {
        super(wrapped.getErrorListener(), wrapped.getDataManager());
        mWrapped = wrapped;
    }

    @Override
    void doAccess(AccessCallBackHolder callBack, AccessibilityAction accessibilityAction) {
        mWrapped.doAccess(callBack, accessibilityAction);
    }

    @Override
    AccessCallBackHolder createAccessHolder(AccessCallBack accessCallBack) {
        if (!(accessCallBack instanceof AccessibilityErrorDelegate)) {
            if (accessCallBack != null) {
                LOG.e("Access callback " + accessCallBack + " should be extend one of the descents of BaseAccessEvent class. Fix it as soon as possible.");
            }
            return super.createAccessHolder(accessCallBack);
        }
        return new AccessCallBackHolder((AccessibilityErrorDelegate) accessCallBack, accessCallBack);
    }
}
