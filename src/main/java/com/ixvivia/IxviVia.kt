/*
 * Serves as the plugin entry point that owns the staff and manager channels and the report
 * service, and wires commands, listeners and a repeating indicator task to them. On enable,
 * default config is written first, then reports load and handlers register; on disable, reports
 * are saved synchronously. Other classes reach channel state through this class, for example to
 * keep auto-send on in only one channel or to clear a player from every channel.
 */
package com.ixvivia

import com.ixvivia.command.ChatCommand
import com.ixvivia.command.ChatToggleCommand
import com.ixvivia.command.ReportCommand
import com.ixvivia.command.ReportsCommand
import com.ixvivia.command.StaffChatReloadCommand
import com.ixvivia.listener.ChatListener
import com.ixvivia.report.ReportService
import com.ixvivia.util.Messages
import java.util.UUID
import org.bukkit.command.CommandSender
import org.bukkit.event.EventPriority
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.plugin.java.JavaPlugin

class IxviVia : JavaPlugin() {
    val messages = Messages()

    /**
     * Staff uses an empty base path, so its settings live at the config root, while manager
     * settings live under "manager".
     */
    val staff = ChatChannel(this, "staff", "", "staffchat.use", "staffchat.toggle", "Staff chat")
    val manager = ChatChannel(this, "manager", "manager", "managerchat.use", "managerchat.toggle", "Manager chat")
    val channels: List<ChatChannel> = listOf(staff, manager)

    val reports = ReportService(this)

    override fun onEnable() {
        // Runs first so every later step reads a config that already holds the defaults.
        saveDefaultConfig()
        reports.load()
        registerCommands()
        registerListeners()
        startIndicatorTask()
        logger.info("IxviVia enabled.")
    }

    override fun onDisable() {
        reports.saveSync()
        logger.info("IxviVia disabled.")
    }

    fun disableOtherAutoSend(keep: ChatChannel, uuid: UUID) {
        // Compares by identity, so a caller can leave auto-send on only in keep and switch it off
        // in every other channel.
        channels.forEach { if (it !== keep) it.stopAutoSend(uuid) }
    }

    fun clearPlayer(uuid: UUID) {
        channels.forEach { it.clear(uuid) }
    }

    /**
     * Unlike ChatChannel.feedback, this uses only the global prefix and fills no channel
     * placeholder.
     */
    fun feedback(recipient: CommandSender, key: String) {
        val raw = config.getString("messages.$key") ?: return
        val prefix = config.getString("messages.prefix") ?: ""
        recipient.sendMessage(messages.parse(prefix + raw))
    }

    private fun registerCommands() {
        getCommand("sc")?.setExecutor(ChatCommand(this, staff))
        getCommand("sctoggle")?.setExecutor(ChatToggleCommand(this, staff))
        getCommand("scm")?.setExecutor(ChatCommand(this, manager))
        getCommand("scmtoggle")?.setExecutor(ChatToggleCommand(this, manager))
        getCommand("report")?.setExecutor(ReportCommand(this))
        // The safe calls skip any command not declared in the plugin descriptor, for which
        // getCommand returns null.
        getCommand("screports")?.let {
            val cmd = ReportsCommand(this)
            it.setExecutor(cmd); it.tabCompleter = cmd
        }
        getCommand("staffchatreload")?.setExecutor(StaffChatReloadCommand(this))
    }

    private fun registerListeners() {
        val listener = ChatListener(this)
        server.pluginManager.registerEvents(listener, this)
        // The legacy chat event is also handled, at LOWEST priority.
        server.pluginManager.registerEvent(
            AsyncPlayerChatEvent::class.java, listener, EventPriority.LOWEST,
            { _, event -> if (event is AsyncPlayerChatEvent) listener.handleLegacy(event) },
            this, false
        )
    }

    private fun startIndicatorTask() {
        // Runs every 20 ticks, first after 20 ticks, and shows the bar of the first channel in
        // list order with auto-send on, so staff wins over manager if both are set.
        server.globalRegionScheduler.runAtFixedRate(this, { _ ->
            for (player in server.onlinePlayers) {
                channels.firstOrNull { it.isAutoSend(player.uniqueId) }?.sendAutoActionBar(player)
            }
        }, 20L, 20L)
    }
}
