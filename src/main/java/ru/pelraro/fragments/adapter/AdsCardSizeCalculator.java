package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdsCardImageSize;

/**
 * Picks the image size to load for ad cards of a given width: the smallest one that still covers
 * the width, or the largest when none does.
 */
public class AdsCardSizeCalculator {

    public AdsCardImageSize calculate(int widthPx) {
        AdsCardImageSize[] sizes = AdsCardImageSize.values();
        // values() runs from the largest size to the smallest.
        AdsCardImageSize result = sizes[0];
        for (AdsCardImageSize size : sizes) {
            if (size.getPixelSize() >= widthPx) {
                result = size;
            }
        }
        return result;
    }
}
