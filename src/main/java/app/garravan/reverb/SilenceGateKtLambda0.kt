/*
 * The activity gate for the grain texture: it says whether an activity wants the grain tile
 * prepared. Grain is enabled for every activity, as ReverbApplication's noiseEnabledFor is.
 */
package app.garravan.reverb

import android.app.Activity

class SilenceGateKtLambda0 : (Activity) -> Boolean {
    override fun invoke(activity: Activity): Boolean = true
}
