/*
 * Flips one player's mute state for the channel this executor is bound to, but only for a player
 * sender holding that channel's toggle permission; the result is reported through the channel's
 * own feedback messages.
 */
package com.ixvivia.command

import com.ixvivia.ChatChannel
import com.ixvivia.IxviVia
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** Toggles whether the player mutes one [ChatChannel]. */
class ChatToggleCommand(
    private val plugin: IxviVia,
    private val channel: ChatChannel
) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val player = sender as? Player
        if (player == null) {
            plugin.feedback(sender, "players-only")
            return true
        }

        if (!player.hasPermission(channel.permToggle)) {
            plugin.feedback(player, "no-permission")
            return true
        }

        // toggleMute returns the state after the flip, so true means the player is now muted and
        // selects mute-on.
        val nowMuted = channel.toggleMute(player.uniqueId)
        channel.feedback(player, if (nowMuted) "mute-on" else "mute-off")
        return true
    }
}
