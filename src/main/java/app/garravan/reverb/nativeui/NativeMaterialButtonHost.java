/*
 * Sheet button host built from a ReverbEnvironment. The superclass receives the environment's
 * theme together with the view, the callbacks, the accessibility scope, the SlotHolder4 and the
 * node provider unchanged, and the whole environment is kept as well.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.common.SlotHolder4;

import app.garravan.reverb.NativeMainScreenView;
import app.garravan.reverb.NativeMainScreenView$$ExternalSyntheticLambda4;
import app.garravan.reverb.NativeMainScreenView$materialButtons$4;
import app.garravan.reverb.RecordingFilesKt$$ExternalSyntheticLambda17;
import app.garravan.reverb.ReverbService$onCreate$4;

import java.util.Objects;


import garravan.ui.components.input.StringsKtExternalSyntheticLambda0;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbSheetButtonHost;
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class NativeMaterialButtonHost extends ReverbSheetButtonHost {
    /**
     * Held beside the theme already passed up, so code using this host can reach the rest of the
     * environment.
     */
    public final ReverbEnvironment environment;

    public NativeMaterialButtonHost(ReverbEnvironment environment, NativeMainScreenView view, RecordingFilesKt$$ExternalSyntheticLambda17 filesCallback, PlainTextAccessibilityWindowScope scope, SlotHolder4 repo, StringsKtExternalSyntheticLambda0 textCallback, NativeMainScreenView$$ExternalSyntheticLambda4 screenCallback, NativeMainScreenView$materialButtons$4 materialButtons, ReverbService$onCreate$4 serviceCallback, NativeSourceAccessibilityNodeProvider provider) {
        // requireNonNull runs before theme is read, so a null environment fails with a
        // NullPointerException inside the super call instead of reaching the parent constructor.
        super(Objects.requireNonNull(environment).theme, view, filesCallback, scope, repo, textCallback, screenCallback, materialButtons, serviceCallback, provider);
        this.environment = environment;
    }
}
