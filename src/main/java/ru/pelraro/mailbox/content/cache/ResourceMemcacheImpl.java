/*
 * Caches remote string and drawable URLs in memory: a prefixed resource name leads to an
 * EntryWrapper, which holds one value per qualifier variant (language, country, orientation,
 * screen size). Put methods store a variant under a DEFAULT_EQUALS UniqueCombo and record that
 * combo's hash code with the entry's weight. Get methods first scan the recorded hashes to find
 * which of the current Configuration's qualifiers any variant matches. They then probe each
 * recorded hash, heaviest first, with a combo that reuses that hash code, so the map searches the
 * stored variant's bucket and UniqueCombo.equals decides the match through a ComparableStrategy.
 * The layout methods throw IllegalStateException.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.ResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.datastructures.SortedList;

/**
 * The string and drawable maps are independent, so invalidating one kind leaves the other intact.
 */
@LogConfig(logLevel = Level.D, logTag = "ResourceMemcacheImpl")
public class ResourceMemcacheImpl implements ResourceMemcache {

    private final static Log LOG = Log.getLog(ResourceMemcacheImpl.class);
    /**
     * Package-visible; it is the shared head of both key prefixes below.
     */
    static final String PACKAGE_NAME_WITH_OPTIONAL_FIELDS = "com.my.mail";
    /**
     * Built once at class load; convertStringResId prepends it, so a key "title" is stored under
     * this prefix followed by "title".
     */
    private static final String STRING_PREFIX_TEMPLATE = String.format("%s:string/", PACKAGE_NAME_WITH_OPTIONAL_FIELDS);
    private static final String DRAWABLE_PREFIX_TEMPLATE = String.format("%s:drawable/", PACKAGE_NAME_WITH_OPTIONAL_FIELDS);
    /**
     * Keys are names already passed through convertStringResId; getString looks up its argument
     * unchanged, so callers must pass the converted form.
     */
    private final Map<String, EntryWrapper> mLocalizedStrings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Locale, ConcurrentHashMap<String, String>> mLocalizedLayouts = new ConcurrentHashMap<>();
    private final Map<String, EntryWrapper> mLocalizedDrawables = new ConcurrentHashMap<>();

    /**
     * Returns null when the resource is unknown or no stored variant matches the configuration;
     * otherwise returns the value of the first matching variant in hash-list order.
     */
    @Nullable
    public String getString(String resourceName, Configuration configuration) {
        EntryWrapper entryWrapper = mLocalizedStrings.get(resourceName);
        if (entryWrapper == null) {
            return null;
        }
        // A read-only view of the wrapper's sorted list, so the loop walks the hashes in the order
        // the list keeps them.
        List<Hash> hashes = Collections.unmodifiableList(entryWrapper.mHashCodes);
        // Computed once per lookup, before any probe, because NATIVE matching needs to know
        // whether a more specific variant exists anywhere for this resource.
        PrimitiveEqualsOperationsResult res = createPrimitiveOperationsResult(hashes, entryWrapper.mValuesStore, configuration);
        String result = null;
        // Stops at the first hit, so when several variants would match, the one earlier in the
        // weight-sorted list wins.
        for (int i = 0; i < hashes.size(); i++) {
            result = getStringInternal(hashes.get(i).mHashCode, entryWrapper.mValuesStore, configuration, res);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Maps configuration.orientation to the names used in Orientation; any value other than
     * portrait or landscape gives null, which the NATIVE check treats as an empty probe
     * orientation.
     */
    @Nullable
    private static String createOrientation(Configuration configuration) {
        if (configuration.orientation == Orientation.PORT.mOrientationInt) {
            return Orientation.PORT.mOrientation;
        } else if (configuration.orientation == Orientation.LAND.mOrientationInt) {
            return Orientation.LAND.mOrientation;
        } else {
            return null;
        }
    }

    /**
     * Each recorded hash is probed three times with single-field strategies. Example: config ru_RU
     * portrait with stored variants (default) and (ru, no country): the ru variant matches
     * LOCALE_EQUALS, so hasLang is true; the Country strategy rejects its empty country, so
     * hasCountry and hasOrient stay false.
     */
    private PrimitiveEqualsOperationsResult createPrimitiveOperationsResult(List<Hash> hashes,
                                                                            Map<UniqueCombo, String> entryWrapper, Configuration configuration) {
        String lang = configuration.locale.getLanguage();
        String country = configuration.locale.getCountry();
        String orientation = createOrientation(configuration);
        boolean hasLang = false;
        boolean hasCountry = false;
        boolean hasOrient = false;
        for (Hash hash : hashes) {
            // The probe carries the stored hash code, so containsKey searches exactly that
            // variant's bucket; UniqueCombo.hashCode ignores strategy and holder, which is what
            // lets a differently typed probe land there.
            boolean hasLangInCache = entryWrapper.containsKey(new UniqueCombo(
                    hash.mHashCode, UniqueCombo.ComparableStrategyType.LOCALE_EQUALS,
                    lang, country, orientation, null, null, null, null));
            hasLang |= hasLangInCache;
            boolean hasCountryInCache = entryWrapper.containsKey(new UniqueCombo(
                    hash.mHashCode, UniqueCombo.ComparableStrategyType.COUNTRY_EQUALS,
                    lang, country, orientation, null, null, null, null));
            // Country counts only when the same variant also matched the language, so a variant
            // with a matching country but another language never sets the flag.
            hasCountry |= hasLangInCache && hasCountryInCache;
            boolean hasOrientInCache = entryWrapper.containsKey(new UniqueCombo(
                    hash.mHashCode, UniqueCombo.ComparableStrategyType.ORIENT_EQUALS,
                    lang, country, orientation, null, null, null, null));
            // Orientation likewise needs language and country to match on the same variant.
            hasOrient |= hasLangInCache && hasCountryInCache && hasOrientInCache;
        }
        // Width and height are not derived here and are left null.
        return new PrimitiveEqualsOperationsResult(hasLang, hasCountry, hasOrient, null, null);
    }

    /**
     * The NATIVE probe meets stored DEFAULT_EQUALS combos, so equals routes to NativeRes with res.
     * Continuing the ru_RU example, the default variant fails, because hasLang is true and its
     * language is empty. The ru variant passes: its language equals "ru", and its empty country
     * and orientation are skipped because neither flag is set.
     */
    @Nullable
    private String getStringInternal(int hashCode, Map<UniqueCombo, String> entryWrapper, Configuration configuration, PrimitiveEqualsOperationsResult res) {
        String lang = configuration.locale.getLanguage();
        String country = configuration.locale.getCountry();
        String orientation = createOrientation(configuration);
        return entryWrapper.get(new UniqueCombo(hashCode, UniqueCombo.ComparableStrategyType.NATIVE, lang, country, orientation, null, null, null, res));
    }

    /**
     * A DEFAULT_EQUALS probe compares every field, so only a variant with no language, country or
     * orientation and the same screen size matches; res is carried but Default ignores it. A
     * config with undefined screen size gives null and matches only a variant stored without a
     * screen size.
     */
    @Nullable
    private String getDrawableInternal(int hashCode, Map<UniqueCombo, String> entryWrapper, Configuration configuration, PrimitiveEqualsOperationsResult res) {
        String screenSizeType = createScreenSizeType(configuration);
        return entryWrapper.get(new UniqueCombo(hashCode, UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS, null, null, null, null, null, screenSizeType, res));
    }

    /**
     * Only the size bits of screenLayout are kept; for example SCREENLAYOUT_SIZE_LARGE yields
     * "large", and an undefined size yields null.
     */
    public static String createScreenSizeType(Configuration configuration) {
        return ScreenSizeType.getNameForScreenSizeType(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /**
     * Layout lookup always throws instead of returning null.
     */
    @Nullable
    public String getLayout(@LayoutRes String resourceName) {
        throw new IllegalStateException("not support yet!");
    }

    /**
     * Same flow as getString, but each recorded hash is probed with getDrawableInternal; the flags
     * are still computed, though Default never reads them.
     */
    @Nullable
    public String getDrawable(@DrawableRes String resourceName, Configuration configuration) {
        EntryWrapper entryWrapper = mLocalizedDrawables.get(resourceName);
        if (entryWrapper == null) {
            return null;
        }
        List<Hash> hashes = Collections.unmodifiableList(entryWrapper.mHashCodes);
        PrimitiveEqualsOperationsResult res = createPrimitiveOperationsResult(hashes, entryWrapper.mValuesStore, configuration);
        String result = null;
        for (int i = 0; i < hashes.size(); i++) {
            result = getDrawableInternal(hashes.get(i).mHashCode, entryWrapper.mValuesStore, configuration, res);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the value this put replaced, or null for a new variant. A StringResEntry with key
     * "title" and lang "ru" lands under the converted name, keyed by a combo of ru, its country
     * and its orientation.
     */
    public String putString(StringResEntry mEntry) {
        String key = mEntry.getKey();
        String url = mEntry.getValue();
        String lang = mEntry.getLang();
        String country = mEntry.getCountry();
        String orientation = mEntry.getOrientation();
        String convertedName = convertStringResId(key);
        EntryWrapper entryWrapper = mLocalizedStrings.get(convertedName);
        if (entryWrapper == null) {
            entryWrapper = new EntryWrapper();
            mLocalizedStrings.put(convertedName, entryWrapper);
        }
        // EMPTY_HASH makes hashCode derive from the qualifier fields, so two puts with the same
        // qualifiers (null and empty counting alike) replace one another in the value map.
        UniqueCombo uniqueCombo = new UniqueCombo(-1, UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS,
                lang, country, orientation, null, null, null, null);
        String prevValue = entryWrapper.put(uniqueCombo, url);
        // The hash is recorded with the entry's weight; getString only probes recorded hashes, so
        // a value whose hash is not listed cannot be returned.
        entryWrapper.saveHash(mEntry, uniqueCombo.hashCode());
        return prevValue;
    }

    /**
     * Drawable variants are keyed by screen size alone; language, country and orientation stay
     * null.
     */
    public String putDrawable(DrawableResEntry mEntry) {
        String key = mEntry.getKey();
        String url = mEntry.getDrawableUrl();
        String screenSizeType = mEntry.getScreenSizeType();
        String convertedName = convertDrawableResId(key);
        EntryWrapper entryWrapper = mLocalizedDrawables.get(convertedName);
        if (entryWrapper == null) {
            entryWrapper = new EntryWrapper();
            mLocalizedDrawables.put(convertedName, entryWrapper);
        }
        UniqueCombo uniqueCombo = new UniqueCombo(-1, UniqueCombo.ComparableStrategyType.DEFAULT_EQUALS,
                null, null, null, null, null, screenSizeType, null);
        // Returns the replaced URL when a variant with the same screen size already existed, else
        // null.
        String prevValue = entryWrapper.put(uniqueCombo, url);
        entryWrapper.saveHash(mEntry, uniqueCombo.hashCode());
        return prevValue;
    }

    /**
     * Always throws; nothing is stored.
     */
    public String putLayout(String key, String url, String lang) {
        throw new IllegalStateException("not support yet!");
    }

    /**
     * Clears drawables together with the layout map; cached strings are kept.
     */
    public void invalidateDrawables() {
        mLocalizedDrawables.clear();
        mLocalizedLayouts.clear();
    }

    /**
     * Drops every string variant and its recorded hashes at once, since both live in the wrappers
     * being discarded.
     */
    public void invalidateStrings() {
        mLocalizedStrings.clear();
    }

    /**
     * Converting an already-converted name adds the prefix a second time.
     */
    public static String convertStringResId(String value) {
        return STRING_PREFIX_TEMPLATE + value;
    }

    public static String convertDrawableResId(String value) {
        return DRAWABLE_PREFIX_TEMPLATE + value;
    }

    /**
     * Identity is the hash code alone; the weight is used only for ordering.
     */
    private static class Hash implements Comparable<Hash> {

        private final int mHashCode;
        private final int mWeight;

        private Hash(int hashCode, int weight) {
            mHashCode = hashCode;
            mWeight = weight;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Hash)) return false;
            Hash hash = (Hash) o;
            return mHashCode == hash.mHashCode;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        /**
         * Sorts heavier first: with this weight 5 and another weight 2, it returns -1, so the
         * weight-5 hash comes first; equal weights give 0.
         */
        @Override
        public int compareTo(Hash another) {
            return another.mWeight < mWeight ? -1 : another.mWeight == mWeight ? 0 : 1;
        }

        @Override
        public String toString() {
            return "Hash{" +
                    "mHashCode=" + mHashCode +
                    ", mWeight=" + mWeight +
                    '}';
        }
    }

    /**
     * Keeps the values and the recorded hashes side by side; the get methods iterate the hashes
     * and use each one to search the value map.
     */
    private static class EntryWrapper {

        private final Map<UniqueCombo, String> mValuesStore;
        private final List<Hash> mHashCodes;

        public EntryWrapper() {
            mValuesStore = new ConcurrentHashMap<>();
            mHashCodes = new SortedList<>();
        }

        /**
         * Wraps the hash code and the entry's weight; the return value is the list's add result.
         */
        public boolean saveHash(ResEntry entry, int hashCode) {
            int weight = entry.getWeight();
            LOG.d("weight = " + weight + " entry : " + entry);
            Hash hash = new Hash(hashCode, weight);
            return mHashCodes.add(hash);
        }

        /**
         * Returns the previous value for an equal combo, or null.
         */
        public String put(UniqueCombo uniqueCombo, String url) {
            return mValuesStore.put(uniqueCombo, url);
        }
    }

    /**
     * Serves both as the stored key and as the lookup probe; its strategy type decides how it
     * compares.
     */
    private static class UniqueCombo {

        /**
         * Marks a combo whose hash code must be computed from its fields rather than borrowed from
         * a stored variant.
         */
        public static final int EMPTY_HASH = -1;
        private final int mWrappedHashCode;
        private final ComparableStrategyType mStrategyType;
        private final String mLang;
        private final String mCountry;
        private final String mOrientation;
        private final String mWidth;
        private final String mHeight;
        /**
         * Read only by the NATIVE strategy; a NATIVE combo needs a holder, because NativeRes
         * dereferences it.
         */
        @Nullable
        private final PrimitiveEqualsOperationsResult mHolder;
        private final String mScreenSizeType;

        public UniqueCombo(ComparableStrategyType strategyType, String lang, String country,
                           String orientation, String width, String height) {
            this(EMPTY_HASH, strategyType, lang, country, orientation, width, height, null, null);
        }

        public UniqueCombo(int hashCode, ComparableStrategyType strategyType, String lang, String country,
                           String orientation, String width, String height, String screenSizeType, @Nullable PrimitiveEqualsOperationsResult holder) {
            mWrappedHashCode = hashCode;
            mStrategyType = strategyType;
            mLang = lang;
            mCountry = country;
            mOrientation = orientation;
            mWidth = width;
            mHeight = height;
            mHolder = holder;
            mScreenSizeType = screenSizeType;
        }

        /**
         * A NATIVE/DEFAULT pair always uses NativeRes with the NATIVE side's holder and passes the
         * DEFAULT side first, whichever side receives the call. Any other pair uses the receiver's
         * strategy, so the result can depend on which side the map calls equals on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UniqueCombo)) return false;
            UniqueCombo that = (UniqueCombo) o;
            ComparableStrategy strategy;
            if (mStrategyType == ComparableStrategyType.NATIVE
                    && that.mStrategyType == ComparableStrategyType.DEFAULT_EQUALS) {
                strategy = ComparableStrategyType.NATIVE.createStrategy(mHolder);
                return strategy.equals(that, this);
            } else if (mStrategyType == ComparableStrategyType.DEFAULT_EQUALS
                    && that.mStrategyType == ComparableStrategyType.NATIVE) {
                strategy = ComparableStrategyType.NATIVE.createStrategy(that.mHolder);
                return strategy.equals(this, that);
            } else {
                strategy = mStrategyType.createStrategy(mHolder);
                return strategy.equals(that, this);
            }
        }

        /**
         * A borrowed code is returned as is. Otherwise the fields are hashed in a fixed order;
         * since "".hashCode() is 0, like a null field, empty and null values hash alike, matching
         * Default's equality.
         */
        @Override
        public int hashCode() {
            if (mWrappedHashCode != EMPTY_HASH) {
                return mWrappedHashCode;
            }
            int result = mLang != null ? mLang.hashCode() : 0;
            result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
            result = 31 * result + (mCountry != null ? mCountry.hashCode() : 0);
            result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
            result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
            result = 31 * result + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "UniqueCombo{" +
                    "mComparableStrategyType=" + mStrategyType +
                    ", mLang='" + mLang + '\'' +
                    ", mOrientation='" + mOrientation + '\'' +
                    ", mCountry='" + mCountry + '\'' +
                    ", mWidth='" + mWidth + '\'' +
                    ", mHeight='" + mHeight + '\'' +
                    ", mScreenSizeType='" + mScreenSizeType + '\'' +
                    '}';
        }

        /**
         * Each constant builds its strategy; only NATIVE uses the holder, and the others ignore
         * it.
         */
        private static enum ComparableStrategyType {
            NATIVE {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.NativeRes(holder);
                }
            }, DEFAULT_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Default();
                }
            }, LOCALE_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Lang();
                }
            }, COUNTRY_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Country();
                }
            }, ORIENT_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Orient();
                }
            }, HEIGHT_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Height();
                }
            }, WIDTH_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.Width();
                }
            }, SCREEN_SIZE_EQUALS {
                ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder) {
                    return new ComparableStrategy.ScreenSize();
                }
            };

            abstract ComparableStrategy createStrategy(PrimitiveEqualsOperationsResult holder);
        }
    }

    /**
     * hasLang, hasCountry and hasOrient tell whether any variant matches the config's language,
     * language plus country, and language plus country plus orientation.
     */
    private static class PrimitiveEqualsOperationsResult {
        final boolean hasLang;
        final boolean hasCountry;
        final boolean hasOrient;
        final Integer approximaedWidth;
        final Integer approximedHeight;

        public PrimitiveEqualsOperationsResult(boolean hasLang, boolean hasCountry, boolean hasOrient,
                                               Integer width, Integer height) {
            this.hasLang = hasLang;
            this.hasCountry = hasCountry;
            this.hasOrient = hasOrient;
            approximaedWidth = width;
            approximedHeight = height;
        }

        @Override
        public String toString() {
            return "PrimitiveEqualsOperationsResult{" +
                    "hasLang=" + hasLang +
                    ", hasCountry=" + hasCountry +
                    ", hasOrient=" + hasOrient +
                    ", approximaedWidth=" + approximaedWidth +
                    ", approximedHeight=" + approximedHeight +
                    '}';
        }
    }

    /**
     * Takes two combos; which one is stored and which is the probe depends on how
     * UniqueCombo.equals dispatches.
     */
    private interface ComparableStrategy {

        boolean equals(UniqueCombo current, UniqueCombo another);

        /**
         * Via UniqueCombo.equals, the first argument is the stored DEFAULT variant and the second
         * is the NATIVE probe.
         */
        static class NativeRes implements ComparableStrategy {

            private PrimitiveEqualsOperationsResult mHolder;

            public NativeRes(PrimitiveEqualsOperationsResult holder) {
                mHolder = holder;
            }


            /**
             * Checks run from general to specific; each later check is skipped when the stored
             * field is empty and no variant offers a match for it.
             */
            @Override
            public boolean equals(UniqueCombo current, UniqueCombo another) {
                // An empty-language variant wins at once when no variant has the config's
                // language. For example, config "fr" against variants "en" and default gives the
                // default.
                if (isSpecificLangQualifiersMissing(current)) {
                    return true;
                }

                // Otherwise the stored language must be non-empty and equal the config's, so once
                // a variant in the config's language exists, the default-language variant is
                // rejected here.
                if (!isIdentityByLang(current, another)) {
                    LOG.d("non equals params");
                    return false;
                }
                LOG.d("lang is valid");

                // A stored variant without a country passes only when no variant matched language
                // plus country; otherwise its country must equal the config's.
                if (!hasOnlyDefaultCountryInCache(current) && !isIdentityByCountry(current, another)) {
                    LOG.d("non equals params");
                    return false;
                }
                LOG.d("country is valid");

                // The same rule for orientation, using the hasOrient flag.
                if (!hasOnlyDefaultOrientInCache(current) && !isOrientationSupported(current, another)) {
                    LOG.d("non equals params");
                    return false;
                }
                LOG.d("orient is valid");

                return true;
            }

            /**
             * Called with the stored variant first, so the parameter names are reversed relative
             * to the values passed.
             */
            private boolean isIdentityByCountry(UniqueCombo another, UniqueCombo current) {
                return TextUtils.equals(another.mCountry, current.mCountry);
            }

            /**
             * The first argument is the stored variant, so a stored empty language never matches
             * here.
             */
            private boolean isIdentityByLang(UniqueCombo another, UniqueCombo current) {
                boolean hasSpecificLang = !TextUtils.isEmpty(another.mLang);
                boolean anotherIdentity = hasSpecificLang && another.mLang.equals(current.mLang);
                return anotherIdentity;
            }

            /**
             * Reads the holder, so mHolder must not be null when equals runs.
             */
            private boolean isSpecificLangQualifiersMissing(UniqueCombo another) {
                return TextUtils.isEmpty(another.mLang) && !mHolder.hasLang;
            }

            private boolean hasOnlyDefaultOrientInCache(UniqueCombo another) {
                return TextUtils.isEmpty(another.mOrientation) && !mHolder.hasOrient;
            }

            private boolean hasOnlyDefaultCountryInCache(UniqueCombo another) {
                return TextUtils.isEmpty(another.mCountry) && !mHolder.hasCountry;
            }

            private boolean isOrientationSupported(UniqueCombo another, UniqueCombo current) {
                // An empty probe orientation accepts any stored orientation, and an empty stored
                // orientation does not match a set probe orientation. Otherwise both names
                // go through Orientation.create, which throws for names it does not recognise.
                return TextUtils.isEmpty(current.mOrientation) ||
                        (!TextUtils.isEmpty(another.mOrientation) &&
                        Orientation.create(current.mOrientation).mOrientationInt == Orientation.create(another.mOrientation).mOrientationInt);
            }

            private static boolean isHeightSupported(UniqueCombo another, UniqueCombo current, PrimitiveEqualsOperationsResult holder) {
                return TextUtils.isEmpty(another.mHeight) &&
                        (current.mHeight.equals(String.valueOf(holder.approximedHeight))
                                || another.mHeight.equals(current.mHeight));
            }

            private static boolean isWidthSupported(UniqueCombo another, UniqueCombo current, PrimitiveEqualsOperationsResult holder) {
                return TextUtils.isEmpty(another.mWidth) &&
                        (current.mWidth.equals(String.valueOf(holder.approximaedWidth))
                                || another.mWidth.equals(current.mWidth));
            }

            private static boolean isScreenSizeTypeSupported(UniqueCombo another, UniqueCombo current, PrimitiveEqualsOperationsResult holder) {
                return TextUtils.isEmpty(another.mScreenSizeType) &&
                        (current.mScreenSizeType.equals(String.valueOf(holder.approximaedWidth))
                                || another.mScreenSizeType.equals(current.mScreenSizeType));
            }

        }

        /**
         * Symmetric field-by-field equality: a non-empty value must match exactly, and an empty
         * value matches only empty or null. For example, ("ru", null) equals ("ru", ""), but "ru"
         * against "" fails.
         */
        static class Default implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (!TextUtils.isEmpty(another.mLang)) {
                    if (!another.mLang.equals(current.mLang)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mLang)) {
                    return false;
                }
                if (!TextUtils.isEmpty(another.mOrientation)) {
                    if (!another.mOrientation.equals(current.mOrientation)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mOrientation)) {
                    return false;
                }
                if (!TextUtils.isEmpty(another.mCountry)) {
                    if (!another.mCountry.equals(current.mCountry)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mCountry)) {
                    return false;
                }
                if (!TextUtils.isEmpty(another.mWidth)) {
                    if (!another.mWidth.equals(current.mWidth)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mWidth)) {
                    return false;
                }
                if (!TextUtils.isEmpty(another.mHeight)) {
                    if (!another.mHeight.equals(current.mHeight)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mHeight)) {
                    return false;
                }
                if (!TextUtils.isEmpty(another.mScreenSizeType)) {
                    if (!another.mScreenSizeType.equals(current.mScreenSizeType)) {
                        return false;
                    }
                } else if (!TextUtils.isEmpty(current.mScreenSizeType)) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Matches only when both screen sizes are non-empty and equal; an empty value never
         * matches.
         */
        static class ScreenSize implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mScreenSizeType) || TextUtils.isEmpty(current.mScreenSizeType)) {
                    return false;
                }
                return another.mScreenSizeType.equals(current.mScreenSizeType);
            }
        }

        /**
         * Same rule for width: both must be non-empty and equal.
         */
        static class Width implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mWidth) || TextUtils.isEmpty(current.mWidth)) {
                    return false;
                }
                return another.mWidth.equals(current.mWidth);
            }
        }

        /**
         * Same rule for height: both must be non-empty and equal.
         */
        static class Height implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mHeight) || TextUtils.isEmpty(current.mHeight)) {
                    return false;
                }
                return another.mHeight.equals(current.mHeight);
            }
        }

        /**
         * Compares orientation names exactly and is case-sensitive, unlike Orientation.create.
         */
        static class Orient implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mOrientation) || TextUtils.isEmpty(current.mOrientation)) {
                    return false;
                }
                return another.mOrientation.equals(current.mOrientation);
            }
        }

        /**
         * Used for the hasLang probe; because empty never matches, a config with an empty language
         * leaves hasLang false.
         */
        static class Lang implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mLang) || TextUtils.isEmpty(current.mLang)) {
                    return false;
                }
                return another.mLang.equals(current.mLang);
            }
        }

        /**
         * Used for the hasCountry probe; a variant stored without a country never sets that flag.
         */
        static class Country implements ComparableStrategy {

            @Override
            public boolean equals(UniqueCombo another, UniqueCombo current) {
                if (TextUtils.isEmpty(another.mCountry) || TextUtils.isEmpty(current.mCountry)) {
                    return false;
                }
                return another.mCountry.equals(current.mCountry);
            }
        }
    }

    /**
     * The integer values are the platform's portrait and landscape orientation values, which
     * createOrientation compares against configuration.orientation.
     */
    static enum Orientation {
        LAND(2, "landscape"),
        PORT(1, "portrait");

        final int mOrientationInt;
        final String mOrientation;

        private Orientation(int orientationInt, String type) {
            mOrientationInt = orientationInt;
            mOrientation = type;
        }

        /**
         * Matches names case-insensitively, so "Landscape" gives LAND; an unknown name throws
         * IllegalArgumentException instead of returning null.
         */
        public static Orientation create(String orientation) {
            for (Orientation item : Orientation.values()) {
                if (item.mOrientation.equalsIgnoreCase(orientation)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("value : " + orientation + " doesn't define");
        }
    }

    /**
     * Pairs each platform screen-size constant with the name stored in drawable entries.
     */
    static enum ScreenSizeType {
        SMALL(Configuration.SCREENLAYOUT_SIZE_SMALL, "small"),
        NORMAL(Configuration.SCREENLAYOUT_SIZE_NORMAL, "normal"),
        LARGE(Configuration.SCREENLAYOUT_SIZE_LARGE, "large"),
        XLARGE(Configuration.SCREENLAYOUT_SIZE_XLARGE, "xlarge");


        final int mScreenSizeInt;
        final String mName;

        private ScreenSizeType(int orientationInt, String type) {
            mScreenSizeInt = orientationInt;
            mName = type;
        }

        public String getName() {
            return mName;
        }

        /**
         * Expects a value already masked with SCREENLAYOUT_SIZE_MASK; any value other than the
         * four sizes, including undefined, returns null.
         */
        public static String getNameForScreenSizeType(int screenSize) {
            if (screenSize == SMALL.mScreenSizeInt) {
                return SMALL.getName();
            } else if (screenSize == NORMAL.mScreenSizeInt) {
                return NORMAL.getName();
            } else if (screenSize == LARGE.mScreenSizeInt) {
                return LARGE.getName();
            } else if (screenSize == XLARGE.mScreenSizeInt) {
                return XLARGE.getName();
            } else {
                return null;
            }
        }
    }
}
