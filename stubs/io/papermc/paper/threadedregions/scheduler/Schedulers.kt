// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls. The
// stand-in server runs these tasks as its ticks advance.
package io.papermc.paper.threadedregions.scheduler

import java.util.function.Consumer
import org.bukkit.plugin.Plugin

interface ScheduledTask

interface GlobalRegionScheduler {
    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, initialDelayTicks: Long, periodTicks: Long): ScheduledTask
}

interface AsyncScheduler {
    fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask
}

interface EntityScheduler {
    /** Runs [retired] instead of [task] when the entity is gone by then. */
    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, delayTicks: Long): ScheduledTask?
}
