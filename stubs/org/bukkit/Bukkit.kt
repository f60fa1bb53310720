// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls, served by
// the stand-in server in stubs/standin.
package org.bukkit

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager

/**
 * Reassignable here; Bukkit.setServer rejects a second server.
 */
object Bukkit {
    /** Set by the host before it creates the plug-in. */
    lateinit var server: Server

    @JvmStatic fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers
    @JvmStatic fun getConsoleSender(): ConsoleCommandSender = server.consoleSender
}

interface Server {
    val onlinePlayers: Collection<Player>
    val consoleSender: ConsoleCommandSender
    val pluginManager: PluginManager
    val globalRegionScheduler: GlobalRegionScheduler
    val asyncScheduler: AsyncScheduler
}
