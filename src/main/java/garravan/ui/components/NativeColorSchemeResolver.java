/*
 * Builds a NativeColorScheme from dark mode, an ARGB reference color and surfaces.
 */
package garravan.ui.components;

public interface NativeColorSchemeResolver {

    NativeColorScheme resolve(
        boolean dark,
        int referenceColorArgb,
        kotlin.jvm.functions.Function1<Integer, Integer> darkSurfaces
        );
}
