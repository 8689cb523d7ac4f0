// Stand-in for the Tauri host's Invoke: one command call from the web side. The arguments arrive
// as JSON and are read into an @InvokeArg class with jackson-databind; the answer is recorded for
// the console host (or a test) to read once the call has settled.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Invoke {
    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public final String args;
    public volatile JSObject result;
    public volatile String error;
    private final CountDownLatch settled = new CountDownLatch(1);

    public Invoke(String args) {
        this.args = args == null || args.trim().isEmpty() ? "{}" : args;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad arguments: " + e.getMessage(), e);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data == null ? new JSObject() : data;
        settled.countDown();
    }

    public void reject(String message) {
        error = message;
        settled.countDown();
    }

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    public boolean await(long millis) throws InterruptedException {
        return settled.await(millis, TimeUnit.MILLISECONDS);
    }
}
