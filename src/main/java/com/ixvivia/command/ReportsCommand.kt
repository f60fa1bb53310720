package com.ixvivia.command

import com.ixvivia.IxviVia
import com.ixvivia.report.ReportService
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

/** Lists or clears the reports queued while no staff were online. */
class ReportsCommand(private val plugin: IxviVia) : CommandExecutor, TabCompleter {

    /**
     * Checked first, so even a sender without the permission learns that reports are off.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val reports = plugin.reports

        // Checked first, as for /report, so every sender learns that reports are off.
        if (!reports.enabled) {
            reports.message(sender, "disabled")
            return true
        }

        // The console holds every permission, so it may list and clear too.
        if (!sender.hasPermission(ReportService.PERM_RECEIVE)) {
            plugin.feedback(sender, "no-permission")
            return true
        }

        // No argument lists; any other word, even "List" in capitals, gets the usage message.
        when (args.firstOrNull() ?: "list") {
            "list" -> reports.sendList(sender)
            "clear" -> reports.message(sender, "cleared", mapOf("count" to reports.clear().toString()))
            else -> reports.message(sender, "list-usage")
        }
        return true
    }

    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String> {
        // Only the first argument completes, and only for senders who may list; others get an
        // empty list, not null.
        if (args.size != 1 || !sender.hasPermission(ReportService.PERM_RECEIVE)) return emptyList()
        return listOf("list", "clear").filter { it.startsWith(args[0]) }
    }
}
