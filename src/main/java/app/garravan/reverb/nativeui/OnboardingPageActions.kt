/*
 * Bundles the onboarding page's callbacks: permission requests, the one-shot, looping, compression
 * and skip-silence toggles, page and compression-level changes, and optional silence actions.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.onboarding.OnboardingPermission

data class OnboardingPageActions(
    val requestPermission: (OnboardingPermission) -> Unit,
    val oneShotChanged: (Boolean) -> Unit,
    val loopingChanged: (Boolean) -> Unit,
    val compressionChanged: (Boolean) -> Unit,
    val skipSilenceChanged: (Boolean) -> Unit,
    val pageChanged: (Int) -> Unit,
    val compressionLevelChanged: (Int) -> Unit,
    val silenceActions: SettingsSilenceActions?,
)
