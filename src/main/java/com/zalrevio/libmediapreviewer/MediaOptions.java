/*
 * Carries the previewer's opening options between components as a Parcelable: the start page, the
 * no-cache flag and an optional serializable description of the bottom buttons. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, and CREATOR is what
 * Android uses to rebuild the object.
 */
package com.zalrevio.libmediapreviewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * How the previewer opens: the selected page, whether videos skip the cache, and the bottom
 * buttons' text properties (null: no text).
 */
public class MediaOptions implements Parcelable {

    private final int selectedIndex;
    private final boolean noCache;
    private final TextProperty textProperty;

    public MediaOptions(int selectedIndex, boolean noCache, TextProperty textProperty) {
        this.selectedIndex = selectedIndex;
        this.noCache = noCache;
        this.textProperty = textProperty;
    }

    protected MediaOptions(Parcel in) {
        selectedIndex = in.readInt();
        // The boolean travels as an int: writeToParcel writes 1 or 0, and any non-zero value reads
        // back as true.
        noCache = in.readInt() != 0;
        // Read with readSerializable, which is why TextProperty and Content implement
        // Serializable; a null textProperty written by writeToParcel reads back as null.
        textProperty = (TextProperty) in.readSerializable();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public TextProperty getTextProperty() {
        return textProperty;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedIndex);
        dest.writeInt(noCache ? 1 : 0);
        dest.writeSerializable(textProperty);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            return new MediaOptions(in);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };

    /**
     * The bottom bar's left and right buttons; either may be null.
     */
    public static class TextProperty implements Serializable {
        /**
         * Both buttons travel inside the one serialized TextProperty, so neither field needs its
         * own parcel code.
         */
        private final Content leftBtn;
        private final Content rightBtn;

        public TextProperty(Content leftBtn, Content rightBtn) {
            this.leftBtn = leftBtn;
            this.rightBtn = rightBtn;
        }

        public Content getLeftBtn() {
            return leftBtn;
        }

        public Content getRightBtn() {
            return rightBtn;
        }

        /**
         * A button's text, its colour such as "0xFF8800", and its size in sp.
         */
        public static class Content implements Serializable {
            /**
             * Fields are final and set only by the constructor, so a Content shared between
             * parcelled copies cannot change.
             */
            private final String text;
            private final String color;
            private final float size;

            public Content(String text, String color, float size) {
                this.text = text;
                this.color = color;
                this.size = size;
            }

            public String getText() {
                return text;
            }

            public String getColor() {
                return color;
            }

            public float getSize() {
                return size;
            }
        }
    }
}
