/*
 * Mutable holder for a route name, an active flag and a since value.
 */
package app.audio;

public final class RouteState {

   public boolean active;
   public long since;

   public String route;
}
