package com.ixvivia.command

import com.ixvivia.IxviVia
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/** Re-reads config.yml and reports.yml; channels pick up the new settings on their next read. */
class StaffChatReloadCommand(private val plugin: IxviVia) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (!sender.hasPermission("staffchat.reload")) {
            plugin.feedback(sender, "no-permission")
            return true
        }

        // reloadConfig re-reads only config.yml; reports.yml needs its own load().
        plugin.reloadConfig()
        plugin.reports.load()
        plugin.feedback(sender, "reloaded")
        return true
    }
}
