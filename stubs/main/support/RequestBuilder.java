// Stand-in for a preferences-backed queue: its entries, preferences, key and separator.
package support;

public class RequestBuilder {
    public Object queue;
    public Object preferences;
    public Object preferenceKey;
    public Object separator;
}
