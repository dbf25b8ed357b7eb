/*
 * Names and prioritizes the worker threads that the capture service and its helpers start; the id
 * picks the thread's name: 1 buffer clear, 2 export, 3 stop-read watchdog, 9 durable pin scheduler.
 */
package app.garravan.reverb

import java.util.concurrent.ThreadFactory

class ReverbServiceThreadFactory(private val classId: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(
        runnable,
        when (classId) {
            1 -> "reverb-buffer-clear"
            2 -> "reverb-export"
            3 -> "reverb-stop-read-watchdog"
            9 -> "reverb-durable-pins"
            else -> "reverb-worker-$classId"
        },
    ).apply { isDaemon = true }
}
