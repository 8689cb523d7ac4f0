// Stand-in for a lazy set provider: its values once built, else the providers still to read.
package providers;

import inject.ValueProvider;

import java.util.HashSet;
import java.util.Set;

public class LazyProviderSet {
    public volatile Set<Object> values;
    public final Set<ValueProvider> providers = new HashSet<>();
}
