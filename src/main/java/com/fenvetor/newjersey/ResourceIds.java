package com.fenvetor.newjersey;

/**
 * Resource id arrays that the custom views read, under the names they use.
 */
final class ResourceIds {

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
