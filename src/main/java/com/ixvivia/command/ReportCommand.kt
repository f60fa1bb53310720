/*
 * Submits a report only after a fixed chain of checks passes, each sending its own message and
 * stopping early: reports enabled, player sender, submit permission, non-empty text, no active
 * cooldown.
 */
package com.ixvivia.command

import com.ixvivia.IxviVia
import com.ixvivia.report.ReportService
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** Submits a player report to staff. */
class ReportCommand(private val plugin: IxviVia) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val reports = plugin.reports

        // This check comes before the player check, so console senders also get the disabled
        // message.
        if (!reports.enabled) {
            reports.message(sender, "disabled")
            return true
        }

        val player = sender as? Player
        if (player == null) {
            plugin.feedback(sender, "players-only")
            return true
        }

        if (!player.hasPermission(ReportService.PERM_SUBMIT)) {
            plugin.feedback(player, "no-permission")
            return true
        }

        if (args.isEmpty()) {
            reports.message(player, "usage")
            return true
        }

        val wait = reports.cooldownRemaining(player)
        if (wait > 0) {
            reports.message(player, "cooldown", mapOf("seconds" to wait.toString()))
            return true
        }

        // A true result means the report was queued, which picks submitted-offline over submitted.
        val queued = reports.submit(player, args.joinToString(" "))
        reports.message(player, if (queued) "submitted-offline" else "submitted")
        return true
    }
}
