/*
 * Configurator for search results: it always applies the search-specific toolbar settings and
 * colors, picking the with-unread variant when isPushAll is true.
 */
package ru.pelraro.fragments.view.massops;

import ru.pelraro.mailbox.content.Configuration;

public class SearchConfigurator extends MassOperationsConfigurator {
    @Override
    protected ConfigApplier createApplier(Configuration configuration) {
        return new SearchApplier();
    }

    private class SearchApplier implements ConfigApplier {

        @Override
        public void apply(Configuration configuration, boolean isPushAll) {
            toolBarConfiguration = isPushAll ? configuration.getSearchMassOpConfigWithUnread() : configuration.getSearchMassOpConfigWithoutUnread();
            colors = configuration.getSearchMassOperationsToolbarColors();
        }
    }
}
