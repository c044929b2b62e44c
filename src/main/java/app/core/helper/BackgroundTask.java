/*
 * Each task runs once: execute moves it from PENDING to RUNNING, and the main-thread post that
 * delivers the result marks it FINISHED. All tasks share one static cached thread pool and one
 * main-looper Handler. Cancelling only sets a flag, which the task reads to drop its progress
 * posts and its result; the worker itself is never interrupted.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread; onPreExecute, onProgressUpdate and onPostExecute run on
 * the main thread, in the manner of the platform's old AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * The argument is ignored. Returns true unless the result has already been delivered,
     * including for a task that has not started.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = TaskStatus.RUNNING;
        // Runs on whatever thread calls execute, before the work is queued, and status is already
        // RUNNING, so a second execute from the hook throws.
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                // Status changes on the main thread, just before delivery, so getStatus reads
                // FINISHED only once the result is being handed over.
                status = TaskStatus.FINISHED;
                if (!cancelled) onPostExecute(result);
            });
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Cancellation is checked when posting, so updates queued before a cancel are still
        // delivered.
        if (!cancelled) MAIN.post(() -> onProgressUpdate(values));
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
