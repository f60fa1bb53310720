package com.ixvivia.listener

import com.ixvivia.ChatChannel
import com.ixvivia.IxviVia
import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * Empeche les joueurs en auto-envoi de poster dans le chat global.
 */
class ChatListener(private val plugin: IxviVia) : Listener {

    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * HIGHEST runs after lower-priority handlers, so this cancel takes effect after theirs and
     * only MONITOR listeners see the event later.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onChat(event: AsyncChatEvent) {
        val channel = activeChannel(event.player) ?: return
        // Cancelling keeps the line out of public chat. The channel send below is its only
        // delivery.
        event.isCancelled = true
        // The chat component is flattened to plain text, so any formatting in the message is
        // dropped before the channel sends it.
        channel.send(event.player.displayName(), event.player.name, plain.serialize(event.message()))
    }

    /** Annule l'evenement Spigot si le joueur est en auto-envoi. */
    fun handleLegacy(event: AsyncPlayerChatEvent) {
        if (activeChannel(event.player) != null) {
            event.isCancelled = true
        }
    }

    /** Premier canal actif et autorise du joueur, sinon null. */
    private fun activeChannel(player: Player): ChatChannel? {
        for (channel in plugin.channels) {
            if (!channel.enabled || !channel.isAutoSend(player.uniqueId)) continue
            if (player.hasPermission(channel.permUse)) return channel
            // Mode auto coince sur un canal dont il a perdu la permission :
            // on le sort du mode automatique pour ne pas le bloquer indefiniment.
            channel.stopAutoSend(player.uniqueId)
        }
        return null
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        plugin.staff.broadcastJoin(event.player)
        // Decale de 40 ticks avant la notification des signalements.
        event.player.scheduler.runDelayed(plugin, { _ ->
            plugin.reports.notifyOnJoin(event.player)
        }, null, 40L)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        plugin.staff.broadcastLeave(event.player)
        plugin.clearPlayer(event.player.uniqueId)
    }
}
