/*
 * Glide module that makes image decoding prefer full-colour ARGB_8888 bitmaps and adds no
 * components of its own.
 */
package com.mivorio.dev341420.app706021;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configura Glide para decodificar las imágenes en ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 takes 4 bytes per pixel, so a 1000x1000 image needs about 4 MB instead of 2 MB
        // with RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
