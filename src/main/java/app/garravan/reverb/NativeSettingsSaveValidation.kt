/*
 * Bundles an optional settings draft with retention field errors and an optional feedback string
 * resource.
 */
package app.garravan.reverb

import androidx.annotation.StringRes

data class NativeSettingsSaveValidation(
    val draft: SettingsUiDraft? = null,
    val errors: NativeSettingsRetentionErrors = NativeSettingsRetentionErrors(),
    @param:StringRes val feedback: Int? = null,
)
