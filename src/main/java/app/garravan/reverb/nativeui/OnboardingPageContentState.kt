/*
 * Holds the values an onboarding page renders: permission status, toggle states, availability and
 * validity flags, separate enable flags for controls and interaction, the compression level and
 * the silence state.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.onboarding.OnboardingPermissionStatus

data class OnboardingPageContentState(
    val permissions: OnboardingPermissionStatus,
    val oneShotEnabled: Boolean,
    val loopingEnabled: Boolean,
    val outputCompression: Boolean,
    val skipSilence: Boolean,
    val compressionAvailable: Boolean,
    val silenceValid: Boolean,
    val controlsEnabled: Boolean,
    val interactionEnabled: Boolean,
    val compressionLevel: Int,
    val silenceState: SettingsSilenceState,
)
