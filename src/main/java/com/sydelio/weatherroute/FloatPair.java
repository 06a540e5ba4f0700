package com.sydelio.weatherroute;

/**
 * Convenience class bundling a pair of {@code float} values.
 */
class FloatPair {
    final float offsetX;
    final float offsetY;

    FloatPair(final float offsetX, final float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
