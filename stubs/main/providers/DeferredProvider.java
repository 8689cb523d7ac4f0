// Stand-in for a deferred provider: its delegate, the empty delegate and its pending handler.
package providers;

import handlers.ProviderHandler;
import inject.ValueProvider;

public class DeferredProvider {
    public static final ValueProvider EMPTY = () -> null;
    public volatile ValueProvider delegate = EMPTY;
    public ProviderHandler handler;
}
