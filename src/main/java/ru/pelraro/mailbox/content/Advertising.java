/*
 * Groups the advertising enums and a mail list size value under one holder that is never
 * instantiated. Type separates banner content from interstitial content, and Location names the
 * places content is shown. MailListSize pairs a width with a height and compares by value, so two
 * sizes with the same numbers are equal and hash alike.
 */
package ru.pelraro.mailbox.content;

/**
 * The kinds and places of advertising content.
 */
public final class Advertising {

    /**
     * Private, so only the nested types are ever used.
     */
    private Advertising() {
    }

    public enum Type {
        BANNERS,
        INTERSTITIAL
    }

    /**
     * Where content is shown; stored by name.
     */
    public enum Location {
        FOLDER,
        THREAD,
        MESSAGE,
        MESSAGEBELOW,
        MSG_BODY,
        SPLASH
    }

    /**
     * The size of the mail list in its vertical (portrait) orientation, in pixels.
     */
    public static class MailListSize {

        private final int mWidth;
        private final int mHeight;

        public MailListSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MailListSize that = (MailListSize) o;
            return mWidth == that.mWidth && mHeight == that.mHeight;
        }

        @Override
        public int hashCode() {
            // Width 320 and height 480 hash to 31*320+480 = 10400; equal sizes always give the
            // same hash.
            return 31 * mWidth + mHeight;
        }

        @Override
        public String toString() {
            return "MailListSize{" + mWidth + "x" + mHeight + "}";
        }
    }
}
