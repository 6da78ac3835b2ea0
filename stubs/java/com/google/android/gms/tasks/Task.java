// Stand-in for Play services' Task: an already-finished result, so listeners are called at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    // add completion listener; the task is always complete, so it is called right away
    public void c(OnCompleteListener<T> listener) {
        // Called inline; Play services posts it.
        listener.onComplete(this);
    }

    // is successful
    public boolean o() {
        return successful;
    }

    // result
    public T k() {
        return result;
    }
}
