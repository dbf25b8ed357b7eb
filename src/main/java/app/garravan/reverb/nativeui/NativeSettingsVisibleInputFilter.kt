/*
 * A view passes the filter only while content allows input and its source node is not hidden.
 */
package app.garravan.reverb.nativeui

import android.view.View

internal class NativeSettingsVisibleInputFilter(
    private val binding: NativeSettingsAccessibilityBinding,
) : (View) -> Boolean {
    override fun invoke(view: View): Boolean =
        binding.content.inputAllowed && !binding.sourceNode(view).hidden
}
