package app.routing

import app.audio.AudioRoutes

/**
 * The route the user or a new device asked for, and the one before it.
 */
class RouteHistory {
    @JvmField
    var current: String? = null

    @JvmField
    var previous: String? = null

    // current if available, else previous if available, else the first available route in priority
    // order, else null.
    fun select(available: List<String>): String? {
        current?.takeIf { it in available }?.let { return it }
        previous?.takeIf { it in available }?.let { return it }
        return AudioRoutes.routePriorityOrder.firstOrNull { it in available }
    }
}
