/*
 * Returns seed times (trustedCallbacks + Boolean.hashCode(value)); seed 3, trustedCallbacks 31 and
 * false (hash 1237) give 3804.
 */
package app.garravan.reverb;

public abstract class CaptureResolvedBufferHashing {
    public static int mixBooleanHash(int trustedCallbacks, int seed, boolean value) {
        return seed * (trustedCallbacks + Boolean.hashCode(value));
    }
}
