/*
 * Immutable bundle of five text styles, headline through small body, passed around as one value.
 */
package garravan.ui.reverb.onboarding

import garravan.ui.text.TextStyle

data class OnboardingPageTypography(
    val headlineMedium: TextStyle,
    val titleMedium: TextStyle,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
)
