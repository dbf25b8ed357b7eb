/*
 * A zero-argument function bound to a ComponentActivity builds one activity helper on demand,
 * chosen by classId. It can build a FullyDrawnReporter, a navigation input registered on the back
 * dispatcher, a SavedStateViewModelFactory, an OnBackPressedDispatcher, or the saved-state handles
 * view model. Case 1 calls reportFullyDrawn() instead and returns Unit.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.savedStateHandlesVM
import androidx.navigationevent.DirectNavigationEventInput

class ComponentActivityExternalSyntheticLambda2(private val activity: ComponentActivity, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            // The reporter gets the activity's executor and a second instance with classId 1 as
            // its callback, and that instance calls reportFullyDrawn().
            0 -> FullyDrawnReporter(
                activity.reportFullyDrawnExecutor,
                ComponentActivityExternalSyntheticLambda2(activity, 1)
            )
            1 -> {
                activity.reportFullyDrawn()
                Unit
            }
            2 -> {
                val inputHandler = DirectNavigationEventInput()
                activity.onBackPressedDispatcher.eventDispatcher.addInput(inputHandler)
                inputHandler
            }
            3 -> {
                // Without an intent, the factory gets null extras.
                SavedStateViewModelFactory(
                    activity.application,
                    activity,
                    activity.intent?.extras
                )
            }
            4 -> {
                val dispatcher = OnBackPressedDispatcher(
                    ComponentDialogExternalSyntheticLambda3(activity, 1)
                )
                // From API 33, the dispatcher is linked to the activity's OnBackInvokedDispatcher
                // through an ON_CREATE observer. Off the main thread that registration is posted
                // to the main looper, because LifecycleRegistry requires the main thread. Below
                // API 33 there is no link.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(
                            ComponentActivityExternalSyntheticLambda11(
                                activity,
                                dispatcher,
                                0.toByte()
                            )
                        )
                    } else {
                        activity.lifecycleRegistry.addObserver(
                            ComponentActivityExternalSyntheticLambda13(
                                dispatcher,
                                activity,
                                0.toByte()
                            )
                        )
                    }
                }
                dispatcher
            }
            else -> activity.savedStateHandlesVM
        }
    }
}
