/*
 * Shared throw helpers that the code calls under this name (the dexer's outlined form of Kotlin's
 * require, check and exhaustive-when failures). m throws IllegalArgumentException, m$1 with a
 * message IllegalStateException, m$1 without one NoWhenBranchMatchedException, and m$2 the
 * IllegalArgumentException for a handle that no close path knows.
 */
package androidx.core.view;

import kotlin.NoWhenBranchMatchedException;

public final class DifferentialMotionFlingController$$ExternalSyntheticLambda0 {
    public static void m(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m$1(String message) {
        throw new IllegalStateException(message);
    }

    public static void m$1(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void m$1() {
        throw new NoWhenBranchMatchedException();
    }

    public static void m$2() {
        throw new IllegalArgumentException();
    }
}
