// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

interface Plugin

fun interface EventExecutor {
    fun execute(listener: Listener, event: Event)
}

interface PluginManager {
    /** Registers each method of [listener] marked with EventHandler. */
    fun registerEvents(listener: Listener, plugin: Plugin)

    fun registerEvent(
        event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor,
        plugin: Plugin, ignoreCancelled: Boolean
    )
}
