// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (not on the class path): its counters, flags and registry.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int i;
    public int j;
    public boolean k;
    public boolean l;
    public final LifecycleRegistry n = new LifecycleRegistry();
}
