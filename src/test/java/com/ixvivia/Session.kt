package com.ixvivia

import java.io.File
import standin.StandInServer

/** IxviVia in the stand-in server, loaded from plugin.yml, with its data folder under [dir]. */
class Session(private val dir: File) {
    private val out = mutableListOf<String>()
    val server = StandInServer(dir) { out += it }.apply { start() }
    val config get() = server.plugin.config
    val reportsFile get() = File(server.dataFolder, "reports.yml")

    /** Runs console lines; returns what was printed since the last call. */
    fun run(vararg lines: String): List<String> {
        lines.forEach(server::run)
        // Copied before clearing, or the returned list would empty too.
        return out.toList().also { out.clear() }
    }

    /** Disables this plug-in, then starts another on the same data folder. */
    fun restart(): Session {
        // Stopped first so onDisable saves before the new plug-in reads the same folder.
        server.stop()
        return Session(dir)
    }
}

/** Who received the printed lines holding any of [texts], sorted. */
fun List<String>.receivers(vararg texts: String) = filter { line -> texts.any { it in line } }.map { it.substringBefore("] ").removePrefix("[") }.sorted()
