/*
 * Maps mail items to a fixed set of transaction categories. For six of them it also supplies the
 * drawable, color and string resource ids, plus the analytics label used to show and track that
 * category. Each of ORDER, TRAVEL, FINANCE, REGISTRATION, EVENT and FEES is built with its own
 * anonymous TransactionInfo, while NEWS_LETTER and NO_CATEGORIES get none. Text values are turned
 * into constants through from, and the two constants without info are exposed together as the
 * visibility-restricted list.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import com.my.mail.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Every constant overrides toString with a lowercase label, so toString can differ from name();
 * for example NEWS_LETTER prints as newsletter.
 */
public enum MailItemTransactionCategory {
    ORDER(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_order;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_order;
        }

        @Override
        public String getAnalyticsName() {
            return "order";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_order;
        }

        @Override
        public String toString() {
            return "order";
        }
    }) {

        public String toString() {
            return "order";
        }
    },
    TRAVEL(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_travels;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_travel;
        }

        @Override
        public String getAnalyticsName() {
            return "travel";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_travel;
        }

        @Override
        public String toString() {
            return "travel";
        }
    }) {

        public String toString() {
            return "travel";
        }
    },
    FINANCE(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_finance;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_finance;
        }

        @Override
        public String getAnalyticsName() {
            return "finance";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_finance;
        }

        @Override
        public String toString() {
            return "finance";
        }
    }) {

        public String toString() {
            return "finance";
        }
    },
    REGISTRATION(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_registration;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_registration;
        }

        @Override
        public String getAnalyticsName() {
            return "registration";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_registration;
        }

        @Override
        public String toString() {
            return "registration";
        }
    }) {

        public String toString() {
            return "registration";
        }
    },
    EVENT(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_events;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_events;
        }

        @Override
        public String getAnalyticsName() {
            return "event";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_event;
        }

        @Override
        public String toString() {
            return "event";
        }
    }) {

        public String toString() {
            return "event";
        }
    },
    FEES(new TransactionInfo() {
        @Override
        public int getDrawableResId() {
            return R.drawable.mrk_fees;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_fees;
        }

        @Override
        public String getAnalyticsName() {
            return "fees";
        }

        @Override
        public int getNameResourceId() {
            return R.string.transaction_category_fees;
        }
    }) {

        public String toString() {
            return "fees";
        }
    },
    /**
     * Built with null info, so getTransactionInfo returns null here and for NO_CATEGORIES, and
     * callers must check before reading resources.
     */
    NEWS_LETTER(null) {
        public String toString() {
            return "newsletter";
        }
    },
    NO_CATEGORIES(null) {
        public String toString() {
            return "no_categories";
        }
    };


    /**
     * Holds exactly the two constants that have no TransactionInfo. Arrays.asList gives a
     * fixed-size list, so add or remove on it throws UnsupportedOperationException.
     */
    private static List<MailItemTransactionCategory> sVisibilityRestrictedItems = Arrays.asList(NO_CATEGORIES, NEWS_LETTER);
    private final TransactionInfo mTransactionInfo;

    /**
     * Each constant's info is set once at class initialization and never replaced.
     */
    MailItemTransactionCategory(@Nullable TransactionInfo transactionInfo) {
        mTransactionInfo = transactionInfo;
    }

    public TransactionInfo getTransactionInfo() {
        return mTransactionInfo;
    }

    /**
     * Matches case-insensitively against the constant name(), not against toString. "travel"
     * becomes TRAVEL and returns that constant, and "news_letter" returns NEWS_LETTER, while
     * "newsletter" matches no name and throws NoSuchElementException carrying the original text. A
     * null value fails with a NullPointerException at the upper-casing step.
     */
    public static MailItemTransactionCategory from(String value) {
        String upperCaseValue = value.toUpperCase(Locale.ENGLISH);
        for (MailItemTransactionCategory transactionCategory : MailItemTransactionCategory.values()) {
            if (transactionCategory.name().equals(upperCaseValue)) {
                return transactionCategory;
            }
        }
        throw new NoSuchElementException(value);
    }

    /**
     * Returns the shared fixed-size list itself, not a copy, so callers get the same instance on
     * every call.
     */
    public static List<MailItemTransactionCategory> getVisibilityRestrictedCategories() {
        return sVisibilityRestrictedItems;
    }

    /**
     * Supplies the display resources and analytics label for one category; each implementation
     * here returns constants and holds no state.
     */
    public static abstract class TransactionInfo {
        public abstract int getDrawableResId();
        public abstract int getColorResId();
        public abstract String getAnalyticsName();
        public abstract int getNameResourceId();
    }
}
