/*
 * Shows a fixed stack of three label and value paragraphs. Labels use LABEL_MEDIUM in
 * onSurfaceVariant and values use BODY_MEDIUM in onSurface. The views are built once in init and
 * are afterwards only refilled by bind or restyled by bindEnvironment. bindEnvironment redoes
 * padding and margins only when the density changes.
 */
package garravan.ui.reverb

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import kotlin.math.roundToInt

/**
 * The view is built only from code with an environment argument, so it has no XML inflation
 * constructor.
 */
@SuppressLint("ViewConstructor")
internal class ReverbInlineRecordingInfo(
    context: Context,
    environment: ReverbEnvironment,
) : LinearLayout(context) {

    private var environment = environment
    /**
     * Null until the bindEnvironment call in init, so that first call counts as a density change
     * and sets padding and layout params.
     */
    private var appliedEnvironment: ReverbEnvironment? = null
    private val labels = ArrayList<ParagraphView>(3)
    private val values = ArrayList<ParagraphView>(3)

    init {
        orientation = VERTICAL
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        repeat(3) {
            labels +=
                environment.paragraph(context, "", NativeTypographyRole.LABEL_MEDIUM, environment.theme.palette.onSurfaceVariant)
        }
        repeat(3) {
            values +=
                environment.paragraph(context, "", NativeTypographyRole.BODY_MEDIUM, environment.theme.palette.onSurface)
        }
        // Children alternate label, value, label, value, so row i sits at child positions 2i and
        // 2i+1.
        labels.forEachIndexed { index, label ->
            addView(label)
            addView(values[index])
        }
        bindEnvironment(environment)
    }

    fun bind(rows: List<Pair<String, String>>) {
        // Exactly three pairs are required; any other count throws IllegalArgumentException before
        // any text changes.
        require(rows.size == labels.size)
        rows.forEachIndexed { index, (label, value) ->
            labels[index].setText(label)
            values[index].setText(value)
        }
        requestLayout()
    }

    fun bindEnvironment(environment: ReverbEnvironment) {
        val colors = environment.theme.palette
        val metrics = environment.theme.density
        // Compared by identity, so an equal but distinct environment object still gets restyled.
        if (appliedEnvironment === environment) return
        val densityChanged =
            appliedEnvironment?.theme?.density?.density != metrics.density
        appliedEnvironment = environment
        this.environment = environment
        // At density 2.0 this gives 32 px of side and bottom padding and a 16 px top margin above
        // each label.
        val margin = (16f * metrics.density).roundToInt()
        if (densityChanged) setPadding(margin, 0, margin, margin)
        labels.forEachIndexed { index, label ->
            environment.bindParagraphStyle(
                label,
                NativeTypographyRole.LABEL_MEDIUM,
                colors.onSurfaceVariant,
            )
            environment.bindParagraphStyle(
                values[index],
                NativeTypographyRole.BODY_MEDIUM,
                colors.onSurface,
            )
            if (densityChanged) {
                label.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = margin / 2 }
                values[index].layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                )
            }
        }
        requestLayout()
    }
}
