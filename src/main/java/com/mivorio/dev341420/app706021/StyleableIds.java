package com.mivorio.dev341420.app706021;

/**
 * The app's declare-styleable attribute sets, by the widget that reads them.
 */
final class StyleableIds {

    static final class AspectRatioStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
