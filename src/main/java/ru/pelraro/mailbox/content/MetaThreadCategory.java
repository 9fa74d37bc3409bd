/*
 * Defines three mail categories that group threads into meta-threads, each tied to a folder id and
 * to the color, icon and label resources used to show it. from() maps a folder id back to its
 * category. getAvailableCategories() keeps only the categories whose folder id is listed in the
 * app configuration and whose folder exists in the current account's folder cache.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.my.mail.R;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public enum MetaThreadCategory {

    SOCIALS(new CategoryInfo() {

        @Override
        public long getFolderId() {
            // from() returns the first constant whose number matches, so these ids need to stay
            // distinct for each category to be found.
            return 500011;
        }

        @Override
        public int getIconTint() {
            return R.color.metathread_socials;
        }

        @Override
        public int getImgRes() {
            return R.drawable.ic_category_social;
        }

        @Override
        public int getStringRes() {
            return R.string.social_meta_thread_folder;
        }

        // Overrides toString of the info object, not of the enum constant, whose toString still
        // returns its name, such as SOCIALS.
        @Override
        public String toString() {
            return "socials";
        }

    }),
    MAILINGS(new CategoryInfo() {

        @Override
        public long getFolderId() {
            return 500013;
        }

        @Override
        public int getIconTint() {
            return R.color.metathread_mailings;
        }

        @Override
        public int getImgRes() {
            return R.drawable.ic_category_mailings;
        }

        @Override
        public int getStringRes() {
            return R.string.newsletters_meta_thread_folder;
        }

        @Override
        public String toString() {
            return "mailings";
        }
    }),
    SALES(new CategoryInfo() {

        @Override
        public long getFolderId() {
            return 500012;
        }

        @Override
        public int getIconTint() {
            return R.color.metathread_sales;
        }

        @Override
        public int getImgRes() {
            return R.drawable.ic_category_discounts;
        }

        @Override
        public int getStringRes() {
            return R.string.discounts_meta_thread_folder;
        }

        @Override
        public String toString() {
            return "sales";
        }
    });

    public interface CategoryInfo {

        long getFolderId();

        @ColorRes
        int getIconTint();

        @DrawableRes
        int getImgRes();

        @StringRes
        int getStringRes();

    }

    /**
     * Each of the three constants supplies a non-null instance, which from() and
     * getAvailableCategories() dereference without a null check.
     */
    private CategoryInfo mCategoryInfo;

    private MetaThreadCategory(@Nullable CategoryInfo categoryInfo) {
        mCategoryInfo = categoryInfo;
    }

    public CategoryInfo getCategoryInfo() {
        return mCategoryInfo;
    }

    /**
     * Scans the constants in declaration order; for example, from(500013) returns MAILINGS, and an
     * id that matches no constant returns null.
     */
    @Nullable
    public static MetaThreadCategory from(long folderId) {
        for(MetaThreadCategory metaThreadCategory : values()) {
            if (metaThreadCategory.getCategoryInfo().getFolderId() == folderId) {
                return metaThreadCategory;
            }
        }
        return null;
    }

    public static Set<MetaThreadCategory> getAvailableCategories(Context context) {
        FoldersCache foldersCache = CommonDataManager.from(context)
                .getCache()
                .getFoldersCache();
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
        Set<Long> availableFolderIds = new HashSet<>(configuration.getMetaThreadsFolderId());

        // An EnumSet iterates in declaration order, so callers see SOCIALS, MAILINGS, SALES
        // whatever order the configuration lists the ids in.
        Set<MetaThreadCategory> result = EnumSet.noneOf(MetaThreadCategory.class);
        for (MetaThreadCategory metaThreadCategory : values()) {
            CategoryInfo categoryInfo = metaThreadCategory.getCategoryInfo();
            long folderId = categoryInfo.getFolderId();
            if (availableFolderIds.contains(folderId)) {
                // A configured id counts only when the current account's folder cache also holds
                // that folder, so a category needs both conditions to be included.
                if (foldersCache.getForCurrentAccount(folderId) != null) {
                    result.add(metaThreadCategory);
                }
            }
        }
        return result;
    }
}
