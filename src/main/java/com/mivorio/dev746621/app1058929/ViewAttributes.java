package com.mivorio.dev746621.app1058929;

final class ViewAttributes {

    static final class Styleables {
        // flags (aspectRatioFill), heightRatio, ratio parent id, widthRatio: read by index
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
