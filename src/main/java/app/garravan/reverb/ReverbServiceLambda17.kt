/*
 * Thread factory of the capture input policy worker (id 2): one daemon thread at audio priority.
 */
package app.garravan.reverb

import android.os.Process
import java.util.concurrent.ThreadFactory

class ReverbServiceLambda17(private val classId: Byte) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread({
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        runnable.run()
    }, "reverb-capture-input-policy").apply { isDaemon = true }
}
