/*
 * Builder-style holder of the state a toolbar presenter reads: unread and checked flags set by
 * chained setters, plus the toolbar configuration and colors filled in by an applier that the
 * subclass chooses.
 */
package ru.pelraro.fragments.view.massops;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.Configuration;

public abstract class MassOperationsConfigurator {

    private boolean unread;
    private boolean checked;
    /**
     * Package-private so appliers in subclasses in this package can assign them; both stay null
     * until applyConfiguration runs.
     */
    Configuration.MassOperationsToolbarColors colors;
    Configuration.MassOperationToolBarConfiguration toolBarConfiguration;

    public MassOperationsConfigurator setUnread(boolean unread) {
        this.unread = unread;
        return this;
    }

    public MassOperationsConfigurator applyConfiguration(@NonNull Configuration configuration, boolean isPushAll) {
        // Must run before the presenter binds, since bind reads the toolbar configuration.
        createApplier(configuration).apply(configuration, isPushAll);
        return this;
    }

    protected abstract ConfigApplier createApplier(Configuration configuration);

    public MassOperationsConfigurator setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isUnread() {
        return unread;
    }

    public Configuration.MassOperationsToolbarColors getColors() {
        return colors;
    }

    public Configuration.MassOperationToolBarConfiguration getToolBarConfiguration() {
        return toolBarConfiguration;
    }

    protected interface ConfigApplier {

        void apply(@NonNull Configuration configuration, boolean isAll);
    }
}
