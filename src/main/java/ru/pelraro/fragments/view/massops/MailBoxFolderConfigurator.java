/*
 * Picks toolbar settings and colors for a given mailbox folder. Folders whose id is in the
 * configuration's mass-operation folder list get their own settings, and other folders get the
 * any-folder ones. The appliers are inner classes that write straight into the base configurator's
 * fields.
 */
package ru.pelraro.fragments.view.massops;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class MailBoxFolderConfigurator extends MassOperationsConfigurator {
    private final MailBoxFolder folder;

    public static MailBoxFolderConfigurator of(@NonNull MailBoxFolder folder) {
        return new MailBoxFolderConfigurator(folder);
    }

    private MailBoxFolderConfigurator(@NonNull MailBoxFolder folder) {
        this.folder = folder;
    }

    @Override
    protected ConfigApplier createApplier(Configuration configuration) {
        // Chosen again on each applyConfiguration, so a changed folder list takes effect on the
        // next call.
        return configuration.getMassOpFolders().contains(folder.getId()) ? new FolderApplier() : new AnyFolderApplier();
    }

    private class FolderApplier implements ConfigApplier {

        @Override
        public void apply(@NonNull Configuration configuration, boolean isPushAll) {
            // isPushAll picks the with-unread variant when true.
            toolBarConfiguration = isPushAll ? configuration.getMassOpConfigWithUnread() : configuration.getMassOpConfigWithoutUnread();
            colors = configuration.getMassOperationsToolbarColors();
        }
    }

    private class AnyFolderApplier implements ConfigApplier {

        @Override
        public void apply(@NonNull Configuration configuration, boolean isPushAll) {
            toolBarConfiguration = isPushAll ? configuration.getAnyFolderMassOpConfigWithUnread() : configuration.getAnyFolderMassOpConfigWithoutUnread();
            colors = configuration.getAnyFolderMassOperationsToolbarColors();
        }
    }
}
