/*
 * Thread factory that lets the default executor factory create each thread and then renames it, so
 * every thread it makes carries the same given name.
 */
package app.threads;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadFactory(String name) {
        this.threadName = name;
        // A null name throws here, in the constructor, rather than later when a thread is named.
        Preconditions.checkNotNull(name, "Name must not be null");
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new ThreadRunnable(runnable, 0));
        newThread.setName(this.threadName);
        return newThread;
    }
}
