package com.sydelio.weatherroute;

/**
 * Convenience class bundling a pair of {@code float} values.
 */
class FloatPair {
    /**
     * Both fields are final, so a pair never changes after construction.
     */
    final float latitude;
    final float longitude;

    FloatPair(final float latitude, final float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
