/*
 * Turns any app-op change into onChange(false), whatever the op or package.
 */
package app.garravan.reverb

import android.app.AppOpsManager

internal class OpChangeListener(
    private val onChange: (Boolean) -> Unit,
) : AppOpsManager.OnOpChangedListener {
    override fun onOpChanged(op: String?, packageName: String?) {
        onChange(false)
    }
}
