// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package org.bukkit.event

abstract class Event

interface Listener

/** Handlers run LOWEST first, then NORMAL, then HIGHEST. */
enum class EventPriority { LOWEST, NORMAL, HIGHEST }

@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)
