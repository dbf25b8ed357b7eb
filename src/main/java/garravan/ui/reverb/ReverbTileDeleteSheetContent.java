/*
 * Builds the content of a delete confirmation sheet: a body paragraph, plus a cancel button and a
 * confirm button merged into one action footer. The paragraph takes its style, density, font
 * resolver and colour from the environment theme. Both buttons share one text-button recipe and
 * one input policy built from the given input. close shuts both buttons once and reports their
 * failures together.
 */
package garravan.ui.reverb;

import app.garravan.reverb.nativeui.QuickTileDeleteContentLambda0;
import androidx.core.util.Pools;
import android.content.Context;

import androidx.annotation.NonNull;

import app.garravan.reverb.nativeui.NativeSettingsTileDeleteSheetLambda4;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;

import garravan.ui.components.NativeButtonInputPolicy;
import garravan.ui.components.NativeButtonRecipe;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeMaterialButtonView;
import garravan.ui.components.NativeMergedActionLayout;
import garravan.ui.text.view.ParagraphView;

public final class ReverbTileDeleteSheetContent
        implements AutoCloseable {

    public ReverbEnvironment environment;

    @NonNull
    public final NativeMergedActionLayout actions;

    @NonNull
    public final NativeMaterialButtonView cancel;

    @NonNull
    public final NativeMaterialButtonView confirm;

    /**
     * Set by the first close call, so later calls do nothing.
     */
    public boolean closed;

    public float actionIconDensity;

    @NonNull
    public final String cancelLabel;

    @NonNull
    public final String deleteLabel;

    @NonNull
    public final ParagraphView body;

    public ReverbTileDeleteSheetContent(
            @NonNull Context context,
            @NonNull ReverbEnvironment environment,
            @NonNull NativeSettingsTileDeleteSheetLambda4 input,
            @NonNull String body,
            @NonNull String cancelLabel,
            @NonNull String deleteLabel,
            @NonNull QuickTileDeleteContentLambda0 cancel,
            @NonNull QuickTileDeleteContentLambda0 confirm
    ) {
        this.environment = environment;
        this.cancelLabel = cancelLabel;
        this.deleteLabel = deleteLabel;
        // Styled with the theme's default text style and its onSurface colour.
        ParagraphView text = new ParagraphView(
                context,
                this.environment.theme
                        .appearance
                        .getTypography()
                        .getDefaultTextStyle(),
                this.environment.theme
                        .density,
                (Pools.SimplePool) this.environment.theme
                        .fontResolver,
                this.environment.theme
                        .palette
                        .onSurface
        );
        text.setText(body);
        this.body = text;
        // Derived once from the theme's text button recipe and shared by both buttons.
        NativeButtonRecipe recipe = NativeChoicesKt.forMergedActions(this.environment.theme.appearance.getButtons().getText());
        // One policy instance serves both buttons, so both take input through the same
        // NativeButtonInputPolicy built on input.
        NativeButtonInputPolicy policy = new NativeButtonInputPolicy(input);
        this.cancel = new NativeMaterialButtonView(
                context,
                recipe,
                this.environment.theme.density,
                (Pools.SimplePool) this.environment.theme.fontResolver,
                policy,
                cancel
        );
        this.confirm = new NativeMaterialButtonView(
                context,
                recipe,
                this.environment.theme.density,
                (Pools.SimplePool) this.environment.theme.fontResolver,
                policy,
                confirm
        );
        // The list holds cancel first, then confirm.
        NativeMergedActionLayout mergedActionLayout = new NativeMergedActionLayout(
                context,
                CollectionsKt.listOf(new NativeMaterialButtonView[]{this.cancel, this.confirm}),
                this.environment.theme.palette
        );
        // Set up as a footer at the theme's current density.
        mergedActionLayout.asActionFooter(
                this.environment.theme.density
                        .density
        );
        actions = mergedActionLayout;
    }

    @Override
    public void close() {
        if (!this.closed) {
            // Set before anything is closed, so a close that fails is not retried by a later call.
            this.closed = true;
            Throwable cancelCloseError = null;
            try {
                // A failure here is recorded, and confirm is still closed.
                this.cancel.close();
            } catch (Throwable error2) {
                cancelCloseError = error2;
            }
            try {
                this.confirm.close();
            } catch (Throwable error2) {
                // The first failure stays primary; a later, different failure is attached to it as
                // suppressed, and the same object is never attached to itself.
                if (cancelCloseError == null) {
                    cancelCloseError = error2;
                } else if (error2 != cancelCloseError) {
                    ExceptionsKt.addSuppressed(cancelCloseError, error2);
                }
            }
            if (cancelCloseError != null) {
                // Rethrown without wrapping, whether checked or not, even though close declares no
                // exception.
                throw sneakyThrow(cancelCloseError);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
