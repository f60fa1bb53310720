// Stand-in for the Paper API (not a Minecraft server): a configuration tree with only the members
// IxviVia calls; YamlConfiguration.java reads and writes it with SnakeYAML. Paths are dotted:
// "manager.enabled" is key enabled under manager.
package org.bukkit.configuration.file

import java.io.File
import java.io.IOException

abstract class FileConfiguration {
    protected var root: MutableMap<String, Any?> = LinkedHashMap()

    fun get(path: String): Any? = path.split('.').fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def
    fun getString(path: String): String? = get(path)?.toString()
    fun getInt(path: String, def: Int): Int = (get(path) as? Number)?.toInt() ?: def
    fun getLong(path: String, def: Long): Long = (get(path) as? Number)?.toLong() ?: def
    fun getList(path: String): List<*>? = get(path) as? List<*>

    /** A null value removes the key. */
    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var node = root
        for (key in keys.dropLast(1)) node = node.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
        if (value == null) node.remove(keys.last()) else node[keys.last()] = value
    }

    @Throws(IOException::class)
    abstract fun save(file: File)
}
