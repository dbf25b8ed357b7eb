/*
 * Groups the five text styles that onboarding page views use for headline, title and body text.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.TextStyle

data class OnboardingPageTypography(
    val headlineMedium: TextStyle,
    val titleMedium: TextStyle,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
)
