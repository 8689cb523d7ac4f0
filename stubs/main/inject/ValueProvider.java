// Stand-in for an injection provider: get() returns its value.
package inject;

public interface ValueProvider {
    Object get();
}
