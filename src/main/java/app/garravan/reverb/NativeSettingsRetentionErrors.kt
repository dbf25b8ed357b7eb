/*
 * Holds string resource ids for errors on the four retention inputs; null means that field has no
 * error.
 */
package app.garravan.reverb

import androidx.annotation.StringRes

data class NativeSettingsRetentionErrors(
    @param:StringRes val oneShotTime: Int? = null,
    @param:StringRes val oneShotSize: Int? = null,
    @param:StringRes val loopingTime: Int? = null,
    @param:StringRes val loopingSize: Int? = null,
)
