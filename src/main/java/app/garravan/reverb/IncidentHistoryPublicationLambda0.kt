/*
 * Function0 that switches on classId: 0 sets the held Boolean ref to true, and any other value
 * clicks the held ReverbTopBarBrandAction.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbTopBarBrandAction
import kotlin.jvm.internal.Ref

private class IncidentHistoryPublicationLambda0(
  private val classId: Byte,
  private val `target`: Any,
) : Function0<Unit> {
  public override operator fun invoke() {
    when (this.classId) {
      0.toByte() -> (this.`target` as Ref.BooleanRef).element = true
      else -> (this.`target` as ReverbTopBarBrandAction).performClick()
    }
  }
}
