package sync;

// The object SecureStore.getInstance synchronizes on.
public final class StoreLock {
}
