package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

/**
 * Adapts a view-to-node lookup into a no-argument function that always asks for the node of the
 * given content's loading view.
 */
public final class LoadingNodeProvider implements Function0 {
    public final Function1 nodeLookup;
    public final IncidentsEmptyContent content;

    public LoadingNodeProvider(Function1 function1, IncidentsEmptyContent incidentsEmptyContent) {
        this.nodeLookup = function1;
        this.content = incidentsEmptyContent;
    }

    @Override
    public final Object invoke() {
        // The loading field is read on each call; the result is cast, so the lookup must return a
        // NativeSourceAccessibilityNode or null.
        return (NativeSourceAccessibilityNode) nodeLookup.invoke(content.loading);
    }
}
