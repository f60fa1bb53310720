// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event

/** The legacy chat event, fired before AsyncChatEvent. */
class AsyncPlayerChatEvent(val player: Player) : Event() {
    var isCancelled = false
}

class PlayerJoinEvent(val player: Player) : Event()

/** Fired while the player is still online. */
class PlayerQuitEvent(val player: Player) : Event()
