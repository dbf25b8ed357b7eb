/*
 * A Function0 that passes the stored view and target to ReverbIncidentMenuHost._init_$exposed and
 * returns the result. Both kinds make the same call.
 */
package garravan.ui.reverb;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda4  implements Function0{
    public final View target;

    public final View view;
    public final byte kind;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                    return ReverbIncidentMenuHost._init_$exposed(this.view, this.target);

            default:
                    return ReverbIncidentMenuHost._init_$exposed(this.view, this.target);


        }
    }

    /**
     * The first constructor argument becomes target and the second becomes view, which is the
     * reverse of the order they are passed to the call.
     */
    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda4(final View view, final View view2, byte kind) {
        this.kind = kind;
        this.target = view;
        this.view = view2;
    }
}
