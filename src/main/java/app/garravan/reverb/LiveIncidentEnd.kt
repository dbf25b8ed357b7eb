/*
 * Bundles a duration policy, pattern, locale, start text and resources into one value.
 */
package app.garravan.reverb

import android.content.res.Resources

import java.util.Locale

data class LiveIncidentEnd(
    val duration: AutoStartPolicy,
    val pattern: String,
    val locale: Locale,
    val start: String,
    val resources: Resources,
)
