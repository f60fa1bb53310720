package com.ixvivia.report

import com.ixvivia.IxviVia
import com.ixvivia.util.Messages
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the reports mailbox: submitting reports, persisting them to `reports.yml`, per-player
 * cooldowns, and listing/clearing for staff.
 *
 * **Live delivery vs. queue.** When a report is filed, it is sent to online staff with
 * `staffchat.reports`. Only when nobody with that permission is online is the report instead
 * added to the mailbox queue and written to disk.
 *
 * **Thread-safety.** The mailbox is guarded by a lock and the cooldown map is concurrent. Disk
 * writes normally run on the async scheduler; [saveSync] is the exception and blocks the caller.
 */
class ReportService(private val plugin: IxviVia) {

    companion object {
        /** Permission required to submit a report. */
        const val PERM_SUBMIT = "staffchat.report"

        /** Permission required to receive/list reports and to bypass the submit cooldown. */
        const val PERM_RECEIVE = "staffchat.reports"
    }

    private val file = File(plugin.dataFolder, "reports.yml")

    /** The queue, guarded by [mailboxLock]. */
    private val mailbox = ArrayList<Report>()

    /** Guards [mailbox]. */
    private val mailboxLock = Any()

    /** Serializes the disk writes so two writes never interleave. */
    private val ioLock = Any()

    /**
     * Per-player submit cooldown: the [System.currentTimeMillis] at which each player's cooldown
     * ends.
     */
    private val cooldowns = ConcurrentHashMap<UUID, Long>()

    private val config get() = plugin.config
    private val messages get() = plugin.messages

    /** True when the reports subsystem is enabled in config. */
    val enabled: Boolean get() = config.getBoolean("reports.enabled", true)

    /**
     * Loads the queue from `reports.yml`, replacing anything in memory. Safe to call on reload.
     * A missing file means an empty queue. A file that fails to load also starts empty (logged at
     * SEVERE); entries with a missing author or message are skipped.
     */
    fun load() {
        // Cleared before the existence check, so a reload after the file was deleted leaves an
        // empty queue rather than the old entries.
        synchronized(mailboxLock) { mailbox.clear() }
        if (!file.exists()) return

        // Entries are parsed into a local list and published only at the end, so a parse failure
        // partway never leaves a half-loaded mailbox.
        val parsed = ArrayList<Report>()
        try {
            val root = YamlConfiguration.loadConfiguration(file)
            val entries = root.getList("reports") ?: return
            for (entry in entries) {
                val map = entry as? Map<*, *> ?: continue
                val author = map["author"] as? String ?: continue
                val message = map["message"] as? String ?: continue
                // A bad or missing uuid keeps the report with a null authorId; only author and
                // message are required.
                val uuid = (map["uuid"] as? String)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                // An entry with no numeric time is stamped with the load moment, so it lists as
                // "0s ago" instead of being dropped.
                val reportTime = (map["time"] as? Number)?.toLong() ?: System.currentTimeMillis()
                parsed.add(Report(author, uuid, message, reportTime))
            }
        } catch (ex: Exception) {
            plugin.logger.severe("Failed to load reports.yml, starting with an empty mailbox: ${ex.message}")
            return
        }
        // The mailbox was already cleared above, so entries filed between the clear and this
        // addAll are kept ahead of the loaded ones.
        synchronized(mailboxLock) { mailbox.addAll(parsed) }
        if (parsed.isNotEmpty()) plugin.logger.info("Loaded ${parsed.size} pending report(s).")
    }

    /** Flushes the mailbox to disk synchronously, blocking the calling thread. */
    fun saveSync() = writeToDisk()

    /** Flushes the mailbox asynchronously. Called after every mutation. */
    private fun saveAsync() {
        // The write takes its snapshot under the write lock, so whichever save writes last writes
        // the latest mailbox, never an older copy.
        plugin.server.asyncScheduler.runNow(plugin) { writeToDisk() }
    }

    /**
     * Captures the current mailbox under the lock, so a write sees one consistent copy of the
     * queue.
     */
    private fun snapshot(): List<Report> = synchronized(mailboxLock) { mailbox.toList() }

    /** Writes the mailbox to `reports.yml`, under [ioLock]. Logs and swallows failures. */
    private fun writeToDisk() {
        // Async saves can overlap when mutations come quickly, so writes to the same file are
        // serialized here; the last task to take the lock wins.
        synchronized(ioLock) {
            val reports = snapshot()
            try {
                val root = YamlConfiguration()
                root.set("reports", reports.map { report ->
                    linkedMapOf(
                        "author" to report.author,
                        "uuid" to report.authorId?.toString(),
                        "message" to report.message,
                        "time" to report.timestamp
                    )
                })
                // The data folder may not exist yet on first save, so it is created before
                // writing.
                plugin.dataFolder.mkdirs()
                root.save(file)
            } catch (ex: Exception) {
                plugin.logger.severe("Failed to save reports.yml: ${ex.message}")
            }
        }
    }

    /**
     * Whole seconds left before [player] may submit again, or `0` when they can. Players with the
     * bypass permission never have a cooldown.
     */
    fun cooldownRemaining(player: Player): Long {
        // Checked first so staff are never throttled even if a cooldown entry remains from before
        // they gained the permission.
        if (player.hasPermission(PERM_RECEIVE)) return 0
        val seconds = config.getLong("reports.cooldown-seconds", 30)
        if (seconds <= 0) return 0
        // Entries are never removed; an expired one simply yields a non-positive remaining time
        // below.
        val until = cooldowns[player.uniqueId] ?: return 0
        val remainingMs = until - System.currentTimeMillis()
        // Round UP so a player with 0.2s left is told 1, not 0.
        return if (remainingMs <= 0) 0 else (remainingMs + 999) / 1000
    }

    /** Starts [player]'s cooldown from now. Bypass-holders never get one. */
    private fun startCooldown(player: Player) {
        if (player.hasPermission(PERM_RECEIVE)) return
        val seconds = config.getLong("reports.cooldown-seconds", 30)
        if (seconds <= 0) return
        // With the default 30 seconds the cooldown ends 30,000 ms from now.
        cooldowns[player.uniqueId] = System.currentTimeMillis() + seconds * 1000
    }

    /**
     * Files a report from [author].
     *
     * @param rawMessage  the report text, exactly as the command captured it.
     * @return `true` when it was queued (nobody with `staffchat.reports` was online), `false` when
     *         it was delivered live to staff.
     */
    fun submit(author: Player, rawMessage: String): Boolean {
        val message = trimMessage(rawMessage)
        // A missing reports.notify key falls back to this built-in template, so a live report line
        // is always produced.
        val template = config.getString("reports.notify") ?: "&8[&eReport&8] &e<player>&7: &f<message>"
        val line = messages.parse(
            template,
            mapOf("player" to author.name, "message" to message),
            mapOf("name" to author.displayName())
        )

        // The cooldown starts whether the report is delivered live or queued.
        startCooldown(author)

        // Log it to console regardless of whether staff are around to see it live.
        Bukkit.getConsoleSender().sendMessage(line)

        val staff = onlineStaff()
        if (staff.isNotEmpty()) {
            staff.forEach { it.sendMessage(line) }
            // Live-delivered reports are never queued or written to disk.
            return false
        }

        // Nobody to see it live, queue it for later.
        synchronized(mailboxLock) {
            // Stores the already trimmed text, so list output matches what staff would have seen
            // live.
            mailbox.add(Report(author.name, author.uniqueId, message, System.currentTimeMillis()))
            // Applied while still holding the lock so no other thread sees the mailbox above the
            // cap.
            enforceCapLocked()
        }
        saveAsync()
        return true
    }

    /** Trims the report text to the configured `reports.max-length`. */
    private fun trimMessage(message: String): String {
        val max = config.getInt("reports.max-length", 256)
        // A max-length of 0 or less disables trimming; otherwise 300 characters with the default
        // 256 keeps the first 256.
        return if (max > 0 && message.length > max) message.substring(0, max) else message
    }

    /**
     * Caps [mailbox] to `reports.mailbox-max-size` by dropping the oldest entries. Call with
     * [mailboxLock] held. A cap of 0 or less disables the bound.
     */
    private fun enforceCapLocked() {
        val cap = config.getInt("reports.mailbox-max-size", 100)
        if (cap <= 0) return
        // Index 0 is the oldest because reports are only appended; with a cap of 100 the 101st
        // report evicts the first.
        while (mailbox.size > cap) mailbox.removeAt(0)
    }

    /** Online players who receive reports, recomputed on each call. */
    private fun onlineStaff(): List<Player> =
        Bukkit.getOnlinePlayers().filter { it.hasPermission(PERM_RECEIVE) }

    /**
     * Called on join: if reports are enabled and [player] can receive them, tells them how many
     * reports are pending in the mailbox. Nothing is sent when the mailbox is empty or the
     * `reports.login-notify` message is not configured.
     */
    fun notifyOnJoin(player: Player) {
        // isOnline is checked because the join handler may run after the player has already left.
        if (!enabled || !player.isOnline || !player.hasPermission(PERM_RECEIVE)) return

        // Only the count is read, so the lock is held briefly and no copy is made.
        val pending = synchronized(mailboxLock) { mailbox.size }
        if (pending == 0) return

        val template = config.getString("reports.login-notify") ?: return
        player.sendMessage(messages.parse(template, mapOf("count" to pending.toString())))
    }

    /** Sends the pending-report list to [recipient]. Reports nothing-pending when the queue is empty. */
    fun sendList(recipient: CommandSender) {
        // Iterating a snapshot keeps the numbering stable if a report is added or the mailbox is
        // cleared while the list is sent.
        val pending = snapshot()
        if (pending.isEmpty()) {
            message(recipient, "list-empty")
            return
        }
        message(recipient, "list-header", mapOf("count" to pending.size.toString()))
        val template = config.getString("reports.list-entry") ?: "&8<index>. &e<player> &7(<ago>)&8: &f<message>"
        pending.forEachIndexed { index, rep ->
            recipient.sendMessage(messages.parse(template, mapOf(
                "index" to (index + 1).toString(),
                "player" to rep.author,
                "ago" to timeAgo(rep.timestamp),
                "message" to rep.message
            )))
        }
    }

    /** Clears the entire mailbox and persists the empty queue. Returns how many were removed. */
    fun clear(): Int {
        val removed = synchronized(mailboxLock) {
            val count = mailbox.size
            mailbox.clear()
            count
        }
        // Nothing is written when the mailbox was already empty.
        if (removed > 0) saveAsync()
        return removed
    }

    /**
     * Looks up `reports.<key>` in config, applies placeholders, and delivers it to [recipient].
     * A missing key is a no-op.
     */
    fun message(recipient: CommandSender, key: String, placeholders: Map<String, String> = emptyMap()) {
        val template = config.getString("reports.$key") ?: return
        recipient.sendMessage(messages.parse(template, placeholders))
    }

    /** Renders [timestamp] as a coarse "x ago" string for the list. */
    private fun timeAgo(timestamp: Long): String {
        // Clamped to zero so a timestamp in the future, such as from clock changes, shows "0s ago"
        // rather than a negative value.
        val seconds = ((System.currentTimeMillis() - timestamp) / 1000).coerceAtLeast(0)
        return when {
            seconds < 60 -> "${seconds}s ago"
            // Values are floored, so 3,599 seconds shows as 59m ago and 90,000 seconds as 1d ago.
            seconds < 3600 -> "${seconds / 60}m ago"
            seconds < 86400 -> "${seconds / 3600}h ago"
            else -> "${seconds / 86400}d ago"
        }
    }
}
