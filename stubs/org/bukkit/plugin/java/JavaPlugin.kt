// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls. Like a
// Paper server's plug-in loader, the stand-in server sets the server, data folder and logger
// before the plug-in's constructor runs.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import standin.StandInServer

abstract class JavaPlugin : Plugin {
    private val host = Bukkit.server as StandInServer
    val server: Server = host
    val dataFolder: File = host.dataFolder
    val logger: Logger = host.logger
    private val configFile get() = File(dataFolder, "config.yml")
    private var loadedConfig: FileConfiguration? = null

    /** Read from the data folder's config.yml on first use and kept until [reloadConfig]. */
    val config: FileConfiguration
        get() = loadedConfig ?: YamlConfiguration.loadConfiguration(configFile).also { loadedConfig = it }

    open fun onEnable() {}

    open fun onDisable() {}

    /** Copies the bundled config.yml into the data folder, unless one is there. */
    fun saveDefaultConfig() {
        if (configFile.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { input -> configFile.outputStream().use { input.copyTo(it) } }
    }

    fun reloadConfig() {
        // Unlike Paper, no defaults from the jar's config.yml back missing keys.
        loadedConfig = YamlConfiguration.loadConfiguration(configFile)
    }

    /** The command that plugin.yml declares under [name], or null. */
    fun getCommand(name: String): PluginCommand? = host.commands[name]
}
