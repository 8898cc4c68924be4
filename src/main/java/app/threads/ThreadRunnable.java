package app.threads;

import android.os.Process;

/**
 * Runs the wrapped Runnable at the given thread priority (0 is Process.THREAD_PRIORITY_DEFAULT).
 */
final class ThreadRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    ThreadRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
