// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package org.bukkit.command

import net.kyori.adventure.audience.Audience

interface CommandSender : Audience {
    val name: String
    fun hasPermission(name: String): Boolean
}

interface ConsoleCommandSender : CommandSender

abstract class Command(val name: String)

/** A command that plugin.yml declares; the host runs it through its executor. */
class PluginCommand(name: String) : Command(name) {
    var executor: CommandExecutor? = null
        private set
    var tabCompleter: TabCompleter? = null

    /**
     * Null is kept; Paper substitutes the owning plugin.
     */
    fun setExecutor(executor: CommandExecutor?) { this.executor = executor }
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

fun interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String>?
}
