package com.mivorio.dev341420.app706021;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configura Glide para decodificar las imágenes en ARGB_8888.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, trading memory for color quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
