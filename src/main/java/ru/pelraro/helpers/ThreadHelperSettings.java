package ru.pelraro.helpers;

/**
 * The threads helper: whether threads are on, and whether the change stays on this device.
 */
public class ThreadHelperSettings extends HelperState {

    private boolean mEnabled;
    private boolean mLocalChangeOnly;

    public ThreadHelperSettings(int index) {
        super(index);
    }

    public ThreadHelperSettings setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setLocalChangeOnly() {
        mLocalChangeOnly = true;
    }

    public boolean isLocalChangeOnly() {
        return mLocalChangeOnly;
    }
}
