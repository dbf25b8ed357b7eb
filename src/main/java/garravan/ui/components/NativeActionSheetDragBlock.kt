/*
 * Suspend blocks run in a coroutine for a sheet, using the latest value. They animate the scrim to
 * a new opacity, settle the sheet after a drag release, or snap predictive-back progress. Branch 0
 * routes each animation frame through NativeActionSheetLambda6 branch 1 to set scrim opacity.
 */
package garravan.ui.components

import kotlinx.coroutines.CoroutineScope

internal class NativeActionSheetDragBlock(private val latest: Float, private val sheet: NativeActionSheet, private val classId: Byte) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope): Unit {
    return when (classId) {
      0.toByte() -> Unit.also {
        // If the target is unchanged, no new animation starts, so the one already running is not
        // restarted.
        if (latest != sheet.scrimAnimation.targetValue) {
          sheet.scrimAnimation.animateTo(
              targetValue = latest,
              animationSpec = NativeActionSheetState.scrimSpec,
              block = NativeActionSheetLambda6(sheet, 1.toByte()),
          )
        }
      }
      1.toByte() -> Unit.also {
        // When dismissal is not allowed, the state is only told that admission changed, and no
        // settle animation runs.
        if (!sheet.state.dismissalAllowed()) {
          sheet.state.dismissalAdmissionChanged()
        } else {
          // check throws IllegalStateException if the offset is still NaN.
          check(!sheet.state.offset.isNaN()) { "Sheet offset was read before measurement" }
          sheet.state.animateTo(
              sheet.state.computeTarget(
                  sheet.state.offset,
                  sheet.state.currentValue,
                  latest,
              ),
              NativeActionSheetState.spatialSpec,
              latest,
              true,
          )
        }
      }
      else -> Unit.also {
        sheet.predictive.run {
          val progress =
              if (sheet.dismissalAllowed()) {
                NativeActionSheet.PREDICTIVE_EASING.transform(latest)
              } else {
                0f
              }
          snapTo(progress)
        }
        // Motion is applied after the snap, so it reads the new progress.
        sheet.applyMotion()
      }
    }
  }
}
