/*
 * Holds a serializable description of a plate: a list of buttons, a list of text blocks, an image
 * URL, a type string and a close-button flag. Buttons are picked by position, so index 0 is the
 * disagree button and index 1 the agree button, and getText hands out the first text block. Each
 * button carries its colors, a title and a payload that may hold an intent description, a URL or a
 * CustomPlateButtonAction. Every setter stores its value as given, with no checks.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;

public class CustomPlateInfo implements Serializable {

    /**
     * These are positions in mButtons, not flags on Button, so the order of the list passed to
     * setButtons decides which button is which.
     */
    public static final int BUTTON_DISAGREE_INDEX = 0;
    public static final int BUTTON_AGREE_INDEX = 1;

    /**
     * This value is part of the serialized form, so changing it makes instances written with the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 7295189120986472120L;

    /**
     * The position-based getters getAgreeButton and getDisagreeButton read this list.
     */
    private List<Button> mButtons;
    private List<TextInfo> mTexts;
    private String mImageUrl;
    /**
     * A free-form type string that nothing in this class interprets.
     */
    private String mType;
    private boolean mVisibleCloseButton;

    public boolean isVisibleCloseButton() {
        return mVisibleCloseButton;
    }

    public void setVisibleCloseButton(boolean visible) {
        mVisibleCloseButton = visible;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public List<Button> getButtons() {
        return mButtons;
    }

    @Nullable
    public Button getAgreeButton(){

        // This needs at least two buttons: with a one-element list, 1 > 1 is false, so null comes
        // back even though a disagree button exists.
        return mButtons.size() > BUTTON_AGREE_INDEX ? mButtons.get(BUTTON_AGREE_INDEX) : null;
    }

    @Nullable
    public Button getDisagreeButton(){

        // Returns null only for an empty list, and any non-empty list yields its first element.
        return mButtons.size() > BUTTON_DISAGREE_INDEX ? mButtons.get(BUTTON_DISAGREE_INDEX) : null;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list change which buttons the
     * agree and disagree getters return.
     */
    public void setButtons(List<Button> buttons) {
        this.mButtons = buttons;
    }

    /**
     * Colors are kept as raw strings and never parsed here, so their format is whatever the
     * producer and the view agree on.
     */
    public static class Button implements Serializable {
        private static final long serialVersionUID = -7315411151921901083L;

        private String mFillColor;
        private String mStrokeColor;
        private String mTitle;
        private String mTextColor;
        private ButtonPayload mPayload;

        public String getFillColor() {
            return mFillColor;
        }

        public void setFillColor(String fillColor) {
            this.mFillColor = fillColor;
        }

        public void setPayload(ButtonPayload payload) {
            this.mPayload = payload;
        }

        public ButtonPayload getPayload() {
            return mPayload;
        }

        public String getStrokeColor() {
            return mStrokeColor;
        }

        public void setStrokeColor(String strokeColor) {
            this.mStrokeColor = strokeColor;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }
    }

    /**
     * The three targets are independent and nullable, so a payload can carry any combination of
     * them, and nothing in this class decides which one is used.
     */
    public static class ButtonPayload implements Serializable {
        private static final long serialVersionUID = 337036562968499597L;

        @Nullable
        private IntentInfo mIntentInfo;
        @Nullable
        private String mUrl;
        @Nullable
        private CustomPlateButtonAction mAction;

        public void setIntentInfo(@Nullable IntentInfo intentInfo) {
            this.mIntentInfo = intentInfo;
        }

        @Nullable
        public IntentInfo getIntentInfo() {
            return mIntentInfo;
        }

        public void setUrl(@Nullable String url) {
            this.mUrl = url;
        }

        @Nullable
        public String getUrl() {
            return mUrl;
        }

        public void setAction(@Nullable CustomPlateButtonAction action) {
            this.mAction = action;
        }

        @Nullable
        public CustomPlateButtonAction getAction() {
            return mAction;
        }

        /**
         * Intent parts are kept as strings, and extras are limited to string-to-string pairs, so
         * the whole object can be serialized.
         */
        public static class IntentInfo implements Serializable {
            private static final long serialVersionUID = 7363002281792971070L;

            private String mType;
            private String mComponentClassName;
            private String mComponentPackage;
            private String mCategory;
            private String mAction;
            private Map<String, String> mExtras;
            private String mUri;

            public String getType() {
                return mType;
            }

            public void setType(String type) {
                this.mType = type;
            }

            public String getComponentClassName() {
                return mComponentClassName;
            }

            public void setComponentClassName(String componentClassName) {
                this.mComponentClassName = componentClassName;
            }

            public String getComponentPackage() {
                return mComponentPackage;
            }

            public void setComponentPackage(String componentPackage) {
                this.mComponentPackage = componentPackage;
            }

            public String getCategory() {
                return mCategory;
            }

            public void setCategory(String category) {
                this.mCategory = category;
            }

            public String getAction() {
                return mAction;
            }

            public void setAction(String action) {
                this.mAction = action;
            }

            public Map<String, String> getExtras() {
                return mExtras;
            }

            public void setExtras(Map<String, String> extras) {
                this.mExtras = extras;
            }

            public String getUri() {
                return mUri;
            }

            public void setUri(String uri) {
                this.mUri = uri;
            }

            @Override
            public String toString() {
                // Only action, URI and extras appear in the text; type, category and component are
                // left out.
                return "IntentInfo{" +
                        "mAction='" + mAction + '\'' +
                        ", mUri='" + mUri + '\'' +
                        ", mExtras=" + mExtras +
                        '}';
            }
        }
    }

    public List<TextInfo> getTexts() {
        return mTexts;
    }

    public TextInfo getText() {
        // Looks only at the first element: [null, t] gives null rather than t, and an empty list
        // also gives null.
        if (mTexts.size() > 0 && mTexts.get(0) != null) {
            return mTexts.get(0);
        }
        return null;
    }

    public void setTexts(List<TextInfo> text) {
        this.mTexts = text;
    }

    /**
     * Alignment and size are raw ints stored as given, and mFormattedText is a separate field that
     * setText does not touch.
     */
    public static class TextInfo implements Serializable {
        private static final long serialVersionUID = 8172648448791108951L;

        private int mAlignment;
        private int mSize;
        private String mTextColor;
        private String mText;
        private String mFormattedText;

        public void setAlignment(int alignment) {
            this.mAlignment = alignment;
        }

        public void setSize(int size) {
            this.mSize = size;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }

        public int getAlignment() {
            return mAlignment;
        }

        public int getSize() {
            return mSize;
        }

        public String getText() {
            return mText;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public String getFormattedText() {
            return mFormattedText;
        }

        public void setFormattedText(String formattedText) {
            this.mFormattedText = formattedText;
        }

        @Override
        public String toString() {
            return "TextInfo{" +
                    "mAlignment=" + mAlignment +
                    ", mSize=" + mSize +
                    ", mTextColor='" + mTextColor + '\'' +
                    ", mText='" + mText + '\'' +
                    ", mFormattedText='" + mFormattedText + '\'' +
                    '}';
        }
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // Texts print through TextInfo.toString, but Button has no override, so each button prints
        // as its class name and hash.
        return "CustomPlateInfo{" +
                "mButtons=" + mButtons +
                ", mTexts=" + mTexts +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mType='" + mType + '\'' +
                ", mVisibleCloseButton=" + mVisibleCloseButton + '\'' +
                '}';
    }
}
