/*
 * Pairs a fixed long id with a screen position that can be updated in place.
 */
package app.garravan.reverb;

public final class NativeMotionPointerSource$Previous {

    public final long id;

    public long screenPosition;

    public NativeMotionPointerSource$Previous(long id, long screenPosition) {
        this.id = id;
        this.screenPosition = screenPosition;
    }
}
