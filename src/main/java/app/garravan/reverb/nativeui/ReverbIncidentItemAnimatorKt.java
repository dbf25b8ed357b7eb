/*
 * Holds one static converter, IncidentOffsetConverter, built once when the class is initialized
 * from two Function lambdas.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.ReverbService$$ExternalSyntheticLambda111;

import garravan.ui.animation.core.TwoWayConverterImpl;

public abstract class ReverbIncidentItemAnimatorKt {
    /**
     * Assigned only in the static block and shared by every user of this class.
     */
    public static final TwoWayConverterImpl IncidentOffsetConverter;

    static {
        ReverbService$$ExternalSyntheticLambda111 toVector = new ReverbService$$ExternalSyntheticLambda111((byte) 1);
        ReverbIncidentItemAnimatorKt$$ExternalSyntheticLambda1 fromVector = new ReverbIncidentItemAnimatorKt$$ExternalSyntheticLambda1();
        // The lambda built with id 1 is passed first, and the vector-to-IntOffset lambda second.
        IncidentOffsetConverter = new TwoWayConverterImpl(toVector, fromVector);
    }
}
