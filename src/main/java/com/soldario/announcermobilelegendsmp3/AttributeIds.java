package com.soldario.announcermobilelegendsmp3;

/**
 * The app's attribute sets, as aapt generates them in R.
 */
public class AttributeIds {

    public static class Styleables {
        // Indices 0..3: aspectMatch, heightRatio, targetView, widthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
