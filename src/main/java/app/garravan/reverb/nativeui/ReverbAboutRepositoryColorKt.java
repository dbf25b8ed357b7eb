/*
 * Picks the content colour for the palette's surfaceContainerHighest. It finds the first role
 * whose colour int equals that container colour and returns the role's matching on-colour. When no
 * role matches, it falls back to onSurface.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

public abstract class ReverbAboutRepositoryColorKt {
	public static final int reverbAboutRepositoryContentColor(NativeColorScheme palette) {
		int onSurface = palette.onSurface;
		int containerColor = palette.surfaceContainerHighest;
		// The order of the checks decides ties. If the container colour equals both primary and
		// surface, onPrimary is returned. The surface and no-match cases both give onSurface.
		return containerColor == palette.primary ? palette.onPrimary : (containerColor == palette.secondary ? palette.onSecondary : (containerColor == palette.tertiary ? palette.onTertiary : (containerColor == palette.background ? palette.onBackground : (containerColor == palette.error ? palette.onError : (containerColor == palette.primaryContainer ? palette.onPrimaryContainer : (containerColor == palette.secondaryContainer ? palette.onSecondaryContainer : (containerColor == palette.tertiaryContainer ? palette.onTertiaryContainer : (containerColor == palette.errorContainer ? palette.onErrorContainer : (containerColor == palette.inverseSurface ? palette.inverseOnSurface : (containerColor == palette.surface ? onSurface : (containerColor == palette.surfaceVariant ? palette.onSurfaceVariant : onSurface)))))))))));
	}
}
