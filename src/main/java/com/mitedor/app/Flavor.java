package com.mitedor.app;

/**
 * Compile-time build-flavour switch; {@link #UPDATER} enables the in-app updater in this flavour.
 */
final class Flavor {
    /**
     * This is a compile-time constant, so classes that read it take its value when they are
     * compiled.
     */
    static final boolean UPDATER = true;

    private Flavor() {}
}
