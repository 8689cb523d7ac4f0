// Stand-in for Google Play services' Task: a result or a failure, given to the listeners added
// before or after it completes.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private T result;
    private Exception failure;
    private boolean complete;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    /**
     * Listeners run at once on the calling thread while this lock is held; Play services calls
     * them on the main thread.
     */
    public synchronized void setResult(T value) {
        result = value;
        complete = true;
        for (OnSuccessListener<? super T> l : successListeners) l.onSuccess(value);
    }

    public synchronized void setException(Exception e) {
        failure = e;
        complete = true;
        for (OnFailureListener l : failureListeners) l.onFailure(e);
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!complete) successListeners.add(listener);
        else if (failure == null) listener.onSuccess(result);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!complete) failureListeners.add(listener);
        else if (failure != null) listener.onFailure(failure);
        return this;
    }
}
