/*
 * Filters groups of ad banners by whether their ad providers carry parallax images. For each
 * provider, it picks the portrait and the landscape image whose size is closest to a given mail
 * list size. filterCollection walks every banner of every group and calls
 * setupParallaxImagesInProvider on each provider. That call stores the chosen images on the
 * provider as a side effect and reports whether it found any. Groups with parallax images are kept
 * only when none of their matching banners has a nonzero close timestamp. If no such group
 * remains, the groups without parallax images are returned instead.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import ru.pelraro.mailbox.cmd.database.CollectionFilter;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;

public class ParallaxImagesFilter implements CollectionFilter<BannersContent> {

    /**
     * Reference size that every image is measured against; it is also the only state compared by
     * equals and hashCode.
     */
    private final Advertising.MailListSize mVerticalMailListSize;

    public ParallaxImagesFilter(Advertising.MailListSize verticalMailListSize) {
        mVerticalMailListSize = verticalMailListSize;
    }

    @Override
    public Collection<BannersContent> filterCollection(Collection<BannersContent> collection) {
        Collection<BannersContent> bannersWithParallaxImagesOrderedByPriority = new ArrayList<>();
        Collection<BannersContent> bannersWithoutParallaxImages = new ArrayList<>();
        // Each group lands in at most one list: a group that has parallax images but a nonzero
        // close timestamp is put in neither, so it is dropped from the result whichever list is
        // returned.
        for (BannersContent bannersContent : collection) {
            boolean hasParallaxProvider = false;
            long latestCloseTimestamp = 0;
            for (AdvertisingBanner advertisingBanner : bannersContent.getBanners()) {
                final Collection<AdsProvider> adsProviders = advertisingBanner.getAdsProviders();
                for (AdsProvider adsProvider : adsProviders) {
                    // Called for every provider, even after an earlier one has matched, so each
                    // provider gets its current images set or cleared.
                    final boolean hasParallaxImages = setupParallaxImagesInProvider(adsProvider);
                    if (hasParallaxImages) {
                        hasParallaxProvider = true;
                        // Takes the maximum only over banners whose providers matched; for
                        // example, close timestamps 0 and 500 give 500, which excludes the group
                        // below.
                        latestCloseTimestamp = Math.max(latestCloseTimestamp, advertisingBanner.getCloseTimestamp());
                    }
                }
                advertisingBanner.setAdsProviders(adsProviders);
            }

            if (hasParallaxProvider) {
                if (latestCloseTimestamp == 0) {
                    bannersWithParallaxImagesOrderedByPriority.add(bannersContent);
                }
            } else {
                bannersWithoutParallaxImages.add(bannersContent);
            }
        }

        // Falls back to the non-parallax groups only when no group qualified with parallax images.
        if (bannersWithParallaxImagesOrderedByPriority.isEmpty()) {
            return bannersWithoutParallaxImages;
        }
        return bannersWithParallaxImagesOrderedByPriority;
    }

    private boolean setupParallaxImagesInProvider(AdsProvider adsProvider) {
        AdsParallaxImage mostSuitablePortraitImage = null;
        // Starting at Double.MAX_VALUE means the first image always becomes the candidate, and a
        // later image replaces it only with a strictly smaller metric, so on ties the earlier
        // image wins.
        double mostSuitablePortraitMetric = Double.MAX_VALUE;
        AdsParallaxImage mostSuitableLandscapeImage = null;
        double mostSuitableLandscapeMetric = Double.MAX_VALUE;
        final Collection<AdsParallaxImage> parallaxImages = adsProvider.getParallaxImages();
        for (AdsParallaxImage image : parallaxImages) {
            final double portraitSuitabilityMetric = calculateSuitabilityMetric(image.getWidth(), image.getHeight());
            // Width and height are swapped, so the image is scored as if rotated; for a list size
            // of 400x800, an 800x400 image scores about 565.7 as portrait but 0 as landscape.
            final double landscapeSuitabilityMetric = calculateSuitabilityMetric(image.getHeight(), image.getWidth());
            if (portraitSuitabilityMetric < mostSuitablePortraitMetric) {
                mostSuitablePortraitImage = image;
                mostSuitablePortraitMetric = portraitSuitabilityMetric;
            }

            if (landscapeSuitabilityMetric < mostSuitableLandscapeMetric) {
                mostSuitableLandscapeImage = image;
                mostSuitableLandscapeMetric = landscapeSuitabilityMetric;
            }
        }

        // When the provider has no images, both choices are set to null, clearing any earlier
        // selection.
        adsProvider.setCurrentParallaxPortraitImage(mostSuitablePortraitImage);
        adsProvider.setCurrentParallaxLandscapeImage(mostSuitableLandscapeImage);

        // Both images are chosen in the same loop, so this is true exactly when the provider has
        // at least one parallax image.
        return mostSuitablePortraitImage != null || mostSuitableLandscapeImage != null;
    }

    /**
     * Euclidean distance between the image size and the list size; for example, 300x500 against
     * 320x480 gives sqrt(400 + 400), about 28.3.
     */
    private double calculateSuitabilityMetric(int actualWidth, int actualHeight) {
        return Math.sqrt(Math.pow(actualWidth - mVerticalMailListSize.getWidth(), 2.)
                + Math.pow(actualHeight - mVerticalMailListSize.getHeight(), 2.));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParallaxImagesFilter that = (ParallaxImagesFilter) o;
        return Objects.equals(mVerticalMailListSize, that.mVerticalMailListSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVerticalMailListSize);
    }
}
