/*
 * Single icon outlines as paths, for callers that morph or combine them: each read parses a fresh
 * Path from the icon's path data.
 */
package garravan.ui.icons

import android.graphics.Path
import androidx.core.graphics.PathParser

object MaterialRoundedPaths {
    val backPath0: Path get() = PathParser.createPathFromPathData(MaterialRoundedIcon.ArrowBack.pathData)
    val incidentsPath0: Path get() = PathParser.createPathFromPathData(MaterialRoundedIcon.Warning.pathData)
}
