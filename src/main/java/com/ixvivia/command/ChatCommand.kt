package com.ixvivia.command

import com.ixvivia.ChatChannel
import com.ixvivia.IxviVia
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Chat command for a channel. Each instance is bound to one [ChatChannel].
 */
class ChatCommand(
    private val plugin: IxviVia,
    private val channel: ChatChannel
) : CommandExecutor {

    /**
     * Returning true on every path keeps Bukkit from printing the command's usage line. Each
     * refusal sends its own feedback instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val player = sender as? Player
        if (player == null) {
            plugin.feedback(sender, "players-only")
            return true
        }

        // Permission is checked before the enabled flag, so players without access are never told
        // whether the channel is switched on.
        if (!player.hasPermission(channel.permUse)) {
            plugin.feedback(player, "no-permission")
            return true
        }

        if (!channel.enabled) {
            channel.feedback(player, "disabled")
            return true
        }

        if (args.isEmpty()) {
            // Toggle auto-send mode on/off for this channel only.
            val nowOn = channel.toggleAutoSend(player.uniqueId)
            // Only one channel talks for a player at a time, so entering one
            // exits any other channel they were on.
            if (nowOn) {
                plugin.disableOtherAutoSend(channel, player.uniqueId)
            }
            channel.feedback(player, if (nowOn) "auto-on" else "auto-off")
            if (nowOn) channel.sendAutoActionBar(player) else channel.clearActionBar(player)
        } else {
            // One-off send: /command <message...>
            channel.send(player.displayName(), player.name, args.joinToString(" "))
        }
        return true
    }
}
