/*
 * Wraps category-change settings in a Configuration.CategoryChangeBehavior whose two view-type
 * getters parse the settings' string lists into ViewType sets anew on every call, while the
 * filter-creation flag is read straight through from the settings.
 */
package ru.pelraro.config.dto;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.CategoryChangeSettings;
import ru.pelraro.mailbox.content.Configuration;

public class CategoryChangeBehaviorMapper {

    public Configuration.CategoryChangeBehavior mapCategoryChangeBehavior(final CategoryChangeSettings categoryChangeSettings) {
        return new Configuration.CategoryChangeBehavior() {
            @Override
            public Set<ViewType> getAssignCategoryAllowViews() {
                List<String> assignCategoryAllowViews = categoryChangeSettings.getAssignCategoryAllowViews();
                return parseViewTypes(assignCategoryAllowViews);
            }

            @Override
            public Set<ViewType> getChangeExistingCategoryAllowViews() {
                List<String> changeExistingCategoryAllowViews = categoryChangeSettings.getChangeExistingCategoryAllowViews();
                return parseViewTypes(changeExistingCategoryAllowViews);
            }

            @Override
            public boolean isAllowFilterCreation() {
                return categoryChangeSettings.isAllowFilterCreation();
            }
        };
    }

    /**
     * Builds an EnumSet by upper-casing each name in the English locale and matching it to a
     * ViewType constant; names with no constant are skipped and duplicates collapse, so with only
     * A defined, input ["a", "A", "zz"] gives {A}. An empty list gives an empty set, and a null
     * element throws NullPointerException, which the catch does not cover.
     */
    private Set<Configuration.CategoryChangeBehavior.ViewType> parseViewTypes(List<String> configViews) {
        Set<Configuration.CategoryChangeBehavior.ViewType> optionResult = EnumSet.noneOf(Configuration.CategoryChangeBehavior.ViewType.class);
        for (String configView : configViews) {
            try {
                optionResult.add(Configuration.CategoryChangeBehavior.ViewType.valueOf(configView.toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException iae) {
                //nop
            }
        }
        return optionResult;
    }
}
