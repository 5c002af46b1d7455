package plobalapps.android.baselib.listeners;

/**
 * Told when a task has finished.
 */
public interface TaskCompletionListener {
    void onTaskCompleted(Object result);
}
