package app.audio;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/**
 * Whether the page has reported that it is drawn, and who to tell when it does.
 */
public abstract class ReadyFlag {
    // When this class was loaded, in elapsed-realtime milliseconds.
    public static final long startTime = SystemClock.elapsedRealtime();

    public static volatile boolean initialized;

    /**
     * A listener set after notifyReady has fired is never called by it.
     */
    public static volatile Function0 listener;

    // Sets the flag once and tells the listener, if there is one.
    public static void notifyReady() {
        if (!initialized) {
            initialized = true;
            // The field is read once into a local, so a listener set to null at the same moment is
            // never dereferenced.
            Function0 callback = listener;
            if (callback != null) {
                callback.invoke();
            }
        }
    }
}
