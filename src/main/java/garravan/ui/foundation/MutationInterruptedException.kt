/*
 * The cancellation a MutatorMutex sends to the job of a mutator that another mutator replaced.
 */
package garravan.ui.foundation

import java.util.concurrent.CancellationException

internal class MutationInterruptedException(message: String) : CancellationException(message)
