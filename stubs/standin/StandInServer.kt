/*
 * Stand-in for a Paper server, not a Minecraft server: it does the host's part for the plug-in
 * that plugin.yml names. It creates and enables the plug-in, lets players join, chat and type
 * commands, runs scheduled tasks as ticks advance, and prints every message a player or the
 * console receives in MiniMessage form. main() below reads its lines from standard input; tests
 * drive it through run().
 */
package standin

import io.papermc.paper.event.player.AsyncChatEvent
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler
import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.io.File
import java.util.UUID
import java.util.function.Consumer
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.EventExecutor
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

class StandInServer(runFolder: File, private val out: (String) -> Unit = ::println) :
    Server, PluginManager, GlobalRegionScheduler, AsyncScheduler {

    private val description: Map<String, Any> = Yaml().load(javaClass.getResourceAsStream("/plugin.yml"))
    private val pluginName = description["name"] as String
    val dataFolder = File(runFolder, "plugins/$pluginName")
    val logger: Logger = object : Logger(pluginName, null) {
        override fun log(record: LogRecord) = out("[$pluginName] ${record.message}")
    }
    val commands = (description["commands"] as Map<*, *>).keys.associate { it as String to PluginCommand(it) }
    val players = LinkedHashMap<String, StandInPlayer>()
    lateinit var plugin: JavaPlugin
    private val handlers = mutableListOf<Handler>()
    private val tasks = mutableListOf<Task>()
    private var currentTick = 0L
    private val miniMessage = MiniMessage.miniMessage()

    override val onlinePlayers: Collection<Player> get() = players.values.toList()
    override val consoleSender = object : ConsoleCommandSender {
        override val name = "console"
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: Component) = print(name, message)
    }
    override val pluginManager get() = this
    override val globalRegionScheduler get() = this
    override val asyncScheduler get() = this

    private fun print(receiver: String, message: Component) = out("[$receiver] ${miniMessage.serialize(message)}")

    /** Creates the plug-in that plugin.yml names, then enables it. */
    fun start() {
        Bukkit.server = this
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.onEnable()
    }

    /** Disables the plug-in; its scheduled tasks stop with it. */
    fun stop() {
        plugin.onDisable()
        // Handlers stay registered here; Paper drops a disabled plug-in's listeners.
        tasks.clear()
    }

    /** Runs one console line: join, quit, chat, cmd, tab or tick (see the README). */
    fun run(line: String) {
        val (verb, who, rest) = line.trimStart().split(" ", limit = 3).plus(listOf("", "")).take(3)
        try {
            when (verb) {
                "join" -> join(who, rest.split(" ").filter { it.isNotEmpty() })
                "quit" -> quit(players.getValue(who))
                "chat" -> chat(players.getValue(who), rest)
                "cmd" -> command(sender(who), rest.trim().removePrefix("/").split(" "), tab = false)
                "tab" -> command(sender(who), rest.trimStart().removePrefix("/").split(" "), tab = true)
                "tick" -> repeat(who.toIntOrNull() ?: 1) { tick() }
                "" -> {}
                else -> out("Unknown line: $line")
            }
        } catch (ex: Exception) {
            out("Error: ${ex.cause ?: ex}")
        }
    }

    private fun sender(name: String): CommandSender = if (name == "console") consoleSender else players.getValue(name)

    private fun join(name: String, permissions: List<String>) {
        val player = StandInPlayer(name, permissions.toMutableSet())
        players[name] = player
        callEvent(PlayerJoinEvent(player))
    }

    private fun quit(player: StandInPlayer) {
        callEvent(PlayerQuitEvent(player))
        player.isOnline = false
        players.remove(player.name)
    }

    /** Both chat events fire; the line goes to public chat only when neither was cancelled. */
    private fun chat(player: StandInPlayer, text: String) {
        val legacy = callEvent(AsyncPlayerChatEvent(player))
        val modern = callEvent(AsyncChatEvent(player, Component.text(text)))
        if (legacy.isCancelled || modern.isCancelled) return
        val line = Component.text("<${player.name}> $text")
        (onlinePlayers + consoleSender).forEach { it.sendMessage(line) }
    }

    /** Runs a plugin.yml command through its executor, or prints its tab completions. */
    private fun command(sender: CommandSender, words: List<String>, tab: Boolean) {
        val command = commands[words[0]] ?: return out("Unknown command: ${words[0]}")
        val args = words.drop(1).toTypedArray()
        // Unlike Paper, plugin.yml permissions are not checked, and a false result sends no usage.
        if (!tab) command.executor?.onCommand(sender, command, words[0], args)
        else out("[${sender.name} tab] " + command.tabCompleter?.onTabComplete(sender, command, words[0], args).orEmpty().joinToString(" "))
    }

    private class Handler(val type: Class<out Event>, val priority: EventPriority, val run: (Event) -> Unit)

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.methods) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = method.parameterTypes[0] as Class<out Event>
            registerEvent(type, listener, annotation.priority, { l, event -> method.invoke(l, event) }, plugin, false)
        }
    }

    override fun registerEvent(
        event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor,
        plugin: Plugin, ignoreCancelled: Boolean
    ) {
        // ignoreCancelled is ignored; Bukkit skips such handlers for a cancelled event.
        handlers += Handler(event, priority) { executor.execute(listener, it) }
    }

    /** Runs the handlers of [event] by priority, in the order they registered within one. */
    fun <T : Event> callEvent(event: T): T {
        // A throwing handler stops the rest here; Bukkit logs it and runs the others.
        handlers.filter { it.type.isInstance(event) }.sortedBy { it.priority }.forEach { it.run(event) }
        return event
    }

    /** Due at tick [due]; a task with a [period] comes due again that many ticks later. */
    private class Task(var due: Long, val period: Long, val body: (ScheduledTask) -> Unit) : ScheduledTask

    private fun schedule(delay: Long, period: Long, body: (ScheduledTask) -> Unit) =
        Task(currentTick + delay, period, body).also { tasks += it }

    override fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, initialDelayTicks: Long, periodTicks: Long): ScheduledTask =
        schedule(initialDelayTicks, periodTicks, task::accept)

    /** Runs the task at once, on the calling thread. */
    override fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask =
        Task(currentTick, 0, task::accept).also(task::accept)

    fun tick() {
        currentTick++
        for (task in tasks.filter { it.due <= currentTick }) {
            task.body(task)
            if (task.period > 0) task.due += task.period else tasks -= task
        }
    }

    /** Holds the permissions it joined with; the uuid follows from the name, as in offline mode. */
    inner class StandInPlayer(override val name: String, val permissions: MutableSet<String>) : Player, EntityScheduler {
        /**
         * Paper's offline uuid hashes "OfflinePlayer:" plus the name, so these ids differ.
         */
        override val uniqueId: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
        override var isOnline = true
        override val scheduler get() = this

        override fun displayName(): Component = Component.text(name)
        override fun hasPermission(name: String) = name in permissions
        override fun sendMessage(message: Component) = print(name, message)
        override fun sendActionBar(message: Component) = print("$name action bar", message)

        /**
         * Never null here; Paper returns null when the entity is already removed.
         */
        override fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, delayTicks: Long): ScheduledTask =
            schedule(delayTicks, 0) { if (isOnline) task.accept(it) else retired?.run() }
    }
}

/** The console program: the plug-in runs in run/ until `stop` or the end of input. */
fun main() {
    val server = StandInServer(File("run"))
    server.start()
    generateSequence(::readLine).takeWhile { it.trim() != "stop" }.forEach(server::run)
    server.stop()
}
