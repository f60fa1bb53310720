/*
 * Groups one chat channel's settings, read from the plugin config under a base path, with
 * per-player state kept in two sets: one for players who have auto-send on and one for players who
 * muted the channel. Outgoing lines go to every online player who holds the use permission and has
 * not muted the channel, and a copy always goes to the console. Settings are read from the config
 * on each access, so a reloaded config takes effect without rebuilding the channel.
 */
package com.ixvivia

import com.ixvivia.util.Messages
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

class ChatChannel(
    private val plugin: IxviVia,
    val id: String,
    private val basePath: String,
    val permUse: String,
    val permToggle: String,
    private val defaultDisplayName: String
) {
    /**
     * Concurrent key sets let the chat handling and the repeating indicator task read and change
     * membership from different threads.
     */
    private val autoSend: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    private val muted: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    private val config: FileConfiguration get() = plugin.config
    private val messages get() = plugin.messages

    /**
     * With an empty base path keys sit at the config root: for a base of "" the key "format" stays
     * "format", and for "manager" it becomes "manager.format".
     */
    private fun path(key: String): String = if (basePath.isEmpty()) key else "$basePath.$key"

    val enabled: Boolean
        get() = config.getBoolean(path("enabled"), true)

    val displayName: String
        get() = config.getString(path("display-name")) ?: defaultDisplayName

    private val showJoinLeave: Boolean
        get() = config.getBoolean(path("show-join-leave"), false)

    fun isAutoSend(uuid: UUID) = uuid in autoSend

    /**
     * add returns false when the UUID is already present, so one call flips membership and returns
     * the new state, where true means auto-send is now on.
     */
    fun toggleAutoSend(uuid: UUID): Boolean =
        if (autoSend.add(uuid)) true else { autoSend.remove(uuid); false }

    fun stopAutoSend(uuid: UUID) { autoSend.remove(uuid) }

    fun isMuted(uuid: UUID) = uuid in muted

    fun toggleMute(uuid: UUID): Boolean =
        if (muted.add(uuid)) true else { muted.remove(uuid); false }

    fun clear(uuid: UUID) {
        autoSend.remove(uuid)
        muted.remove(uuid)
    }

    fun sendAutoActionBar(player: Player) {
        // The action bar is shown by default and is skipped only when the enabled key is
        // explicitly false.
        if (!config.getBoolean(path("auto-action-bar.enabled"), true)) return
        player.sendActionBar(messages.parse(config.getString(path("auto-action-bar.text")) ?: "&aChat Enabled"))
    }

    fun clearActionBar(player: Player) {
        player.sendActionBar(Component.empty())
    }

    fun send(senderName: Component, plainName: String, rawMessage: String) {
        val format = config.getString(path("format"))
            ?: "&8[&c$displayName&8] &7<name>&8: &f<message>"
        val line = messages.parse(
            format,
            strings = mapOf("player" to plainName, "message" to rawMessage),
            components = mapOf("name" to senderName)
        )
        // The console always gets the line, whatever its permissions and even though it cannot
        // mute.
        recipients().forEach { it.sendMessage(line) }
        Bukkit.getConsoleSender().sendMessage(line)
    }

    fun broadcastJoin(player: Player) = broadcastConnection(player, "join-message")
    fun broadcastLeave(player: Player) = broadcastConnection(player, "leave-message")

    private fun broadcastConnection(player: Player, key: String) {
        // Join and leave lines need the channel enabled, show-join-leave explicitly set to true,
        // and the use permission on the connecting player. A missing message key skips the
        // broadcast without error.
        if (!enabled || !showJoinLeave) return
        if (!player.hasPermission(permUse)) return
        val raw = config.getString(path(key)) ?: return
        val line = messages.parse(
            raw,
            strings = mapOf("player" to player.name),
            components = mapOf("name" to player.displayName())
        )
        recipients()
            .filter { it.uniqueId != player.uniqueId }
            .forEach { it.sendMessage(line) }
        Bukkit.getConsoleSender().sendMessage(line)
    }

    private fun recipients(): List<Player> = Bukkit.getOnlinePlayers().filter {
        it.hasPermission(permUse) && it.uniqueId !in muted
    }

    fun feedback(recipient: CommandSender, key: String) {
        val raw = config.getString("messages.$key") ?: return
        // A channel-level prefix overrides the global one, and both fall back to an empty string.
        // The message text itself always comes from the shared messages section.
        val prefix = config.getString(path("prefix")) ?: config.getString("messages.prefix") ?: ""
        recipient.sendMessage(messages.parse(prefix + raw, strings = mapOf("channel" to displayName)))
    }
}
