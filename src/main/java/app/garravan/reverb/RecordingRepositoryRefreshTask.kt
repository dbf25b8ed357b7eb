/*
 * The coroutine body of a Library catalog refresh (DispatchReference case 7 runs it on
 * Dispatchers.IO): it rescans the catalogued recordings and returns the present ones.
 */
package app.garravan.reverb

import android.content.Context
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun RecordingRepositoryRefreshTask(context: Context, completion: Any?): suspend CoroutineScope.() -> Any? =
    { RecordingRepository.refresh(context) }
