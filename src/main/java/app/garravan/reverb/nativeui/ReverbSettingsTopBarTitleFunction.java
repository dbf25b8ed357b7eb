/*
 * Gets the settings top bar title's accessibility node through the given lookup each time it is
 * invoked. Kind 0 returns the node itself. Any other kind returns true when that node is not
 * hidden. The lookup runs again on every call, so the answer follows the current state of the
 * title.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class ReverbSettingsTopBarTitleFunction implements Function0 {
    public final byte kind;
    public final ReverbSettingsTopBarView view;
    public final kotlin.jvm.functions.Function1 source;

    public ReverbSettingsTopBarTitleFunction(kotlin.jvm.functions.Function1 source, ReverbSettingsTopBarView reverbSettingsTopBarView, byte kind) {
        this.kind = kind;
        this.source = source;
        this.view = reverbSettingsTopBarView;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        ReverbSettingsTopBarView reverbSettingsTopBarView = this.view;
        kotlin.jvm.functions.Function1 source = this.source;
        switch (kind) {
            case 0:
                return (NativeSourceAccessibilityNode) source.invoke(reverbSettingsTopBarView.getTitle());
            default:
                // A null node from the lookup would throw NullPointerException here.
                return Boolean.valueOf(!((NativeSourceAccessibilityNode) source.invoke(reverbSettingsTopBarView.getTitle())).hidden);
        }
    }
}
