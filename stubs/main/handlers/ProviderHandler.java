// Stand-in for a deferred provider's handler: held until the provider is provided.
package handlers;

public interface ProviderHandler {
}
