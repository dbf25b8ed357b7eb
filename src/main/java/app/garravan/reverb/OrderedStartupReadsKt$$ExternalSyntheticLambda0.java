/*
 * Names each thread ReverbHistoryRead and marks it daemon, so pending reads never keep the JVM
 * alive.
 */
package app.garravan.reverb;

import java.util.concurrent.ThreadFactory;

public final /* synthetic */ class OrderedStartupReadsKt$$ExternalSyntheticLambda0 implements ThreadFactory {
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ReverbHistoryRead");
        thread.setDaemon(true);
        return thread;
    }
}
