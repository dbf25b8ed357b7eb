/*
 * Wraps a shared pointer-root ref in a no-argument function whose action depends on classId: class
 * 0 clears the ref and returns Unit, and any other class returns the current root.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref
import garravan.ui.input.phase.PhasePointerRoot

/**
 * Either clears the captured pointer root or returns it, failing if it was never set.
 */
private class RetentionRecoveryLambda(
    private val root: Ref.ObjectRef<PhasePointerRoot?>,
    private val classId: Byte
) : () -> Any? {
    /**
     * Reading an unset root throws UninitializedPropertyAccessException, the same failure an unset
     * lateinit property gives.
     */
    override fun invoke(): Any? = when (classId) {
        CLASS_CLEAR_ROOT -> {
            root.element = null
            Unit
        }
        else -> root.element
            ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")
    }

    private companion object {
        const val CLASS_CLEAR_ROOT: Byte = 0
    }
}
