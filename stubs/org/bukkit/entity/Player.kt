// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls.
package org.bukkit.entity

import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender

interface Player : CommandSender {
    val uniqueId: UUID
    val isOnline: Boolean
    val scheduler: EntityScheduler
    fun displayName(): Component
}
