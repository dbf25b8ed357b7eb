/*
 * Shared helpers that the code calls under this name (the dexer's outlined forms of data-class
 * hashCode and toString steps and a few small calls; core has no class of this name). The
 * three-argument m folds one field into a running hash: (hash + field hash) * multiplier, or, with
 * the Boolean last, (hash + Boolean.hashCode(value)) * multiplier. The StringBuilder forms append
 * values and labels in the order given; the String pairs concatenate.
 */
package androidx.core.content;

import android.view.View;

public final class FileProvider$$ExternalSyntheticOutline0 {
    private FileProvider$$ExternalSyntheticOutline0() {}

    public static int m(int value, int hash, int multiplier) {
        return (hash + Integer.hashCode(value)) * multiplier;
    }

    public static int m(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }

    public static int m(float value, int hash, int multiplier) {
        return (hash + Float.hashCode(value)) * multiplier;
    }

    public static int m(double value, int hash, int multiplier) {
        return (hash + Double.hashCode(value)) * multiplier;
    }

    public static int m(Object value, int hash, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static int m(int hash, int multiplier, boolean value) {
        return (hash + Boolean.hashCode(value)) * multiplier;
    }

    public static StringBuilder m(String start, Object first, String label, Object second, String next) {
        StringBuilder builder = new StringBuilder(start);
        builder.append(first).append(label).append(second).append(next);
        return builder;
    }

    public static void m(StringBuilder builder, Object first, String label, Object second, String next) {
        builder.append(first).append(label).append(second).append(next);
    }

    public static String m(StringBuilder builder, Object value, String end) {
        builder.append(value).append(end);
        return builder.toString();
    }

    public static String m(String first, String second) {
        return first + second;
    }

    public static String m$1(String first, String second) {
        return first + second;
    }

    public static void m$1(AutoCloseable closeable) throws Exception {
        closeable.close();
    }

    /** Centres: the free space divided by divisor, rounded, plus the start offset. */
    public static int m(int free, float divisor, int offset) {
        return Math.round(free / divisor) + offset;
    }

    /** Lays the view out with its measured height from top, between left and right. */
    public static void m(int top, int left, int sameTop, int right, View view) {
        view.layout(left, sameTop, right, top + view.getMeasuredHeight());
    }
}
