/*
 * Argument and state checks that throw unchecked exceptions with no message; checkNotNull also
 * returns its argument for chaining.
 */
package com.video.player.core.util;

public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
