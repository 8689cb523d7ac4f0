/*
 * Carries a single route string as a Tauri command argument. It starts empty and its setter
 * rejects null.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RouteArgs {
    private String route = "";

    public final String getRoute() {
        return this.route;
    }

    public final void setRoute(String route) {
        Intrinsics.checkNotNullParameter(route, "<set-?>");
        this.route = route;
    }
}
