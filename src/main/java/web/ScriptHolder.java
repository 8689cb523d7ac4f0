package web;

/**
 * A script to evaluate once the page is ready. Nothing sets it yet.
 */
public abstract class ScriptHolder {
    public static volatile String pendingScript;
}
