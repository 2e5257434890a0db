package com.mivorio.dev476632.app488330;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Replaces any value g already held, and no other builder field is set here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
