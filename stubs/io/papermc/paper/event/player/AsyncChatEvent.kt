// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.Event

/** A cancelled chat message is not sent to public chat. */
class AsyncChatEvent(val player: Player, private val message: Component) : Event() {
    var isCancelled = false

    fun message(): Component = message
}
