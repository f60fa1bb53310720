/*
 * Checks IxviVia's life cycle in Session: starting from plugin.yml, saving the default config,
 * binding executors to the seven commands, writing queued reports on stop, and applying edited
 * files through staffchatreload without a restart.
 */
package com.ixvivia

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IxviViaTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the start loads IxviVia from plugin yml, and stopping saves the reports`() {
        val s = Session(dir)
        assertEquals(listOf("[IxviVia] IxviVia enabled."), s.run())
        assertTrue("reports:" in File(s.server.dataFolder, "config.yml").readText())
        // The order follows plugin.yml, since SnakeYAML keeps map order and associate preserves
        // it, and only commands with an executor are counted.
        assertEquals(
            listOf("sc", "sctoggle", "scm", "scmtoggle", "report", "screports", "staffchatreload"),
            s.server.commands.filterValues { it.executor != null }.keys.toList()
        )
        s.run("join bob staffchat.report", "cmd bob report bug")
        // With no staff online, bob's report is queued, and deleting reports.yml first shows that
        // stopping writes it again.
        s.reportsFile.delete()
        s.server.stop()
        assertEquals(listOf("[IxviVia] IxviVia disabled."), s.run())
        assertTrue("message: bug" in s.reportsFile.readText())
    }

    @Test
    fun `staffchatreload applies the edited config and reports without a restart`() {
        val s = Session(dir)
        assertEquals(emptyList<String>(), s.run("join alice staffchat.use").receivers("joined."))
        val config = File(s.server.dataFolder, "config.yml")
        // JavaPlugin keeps its loaded config until reloadConfig is called, so these edits wait for
        // staffchatreload.
        config.writeText(config.readText().replace("show-join-leave: false", "show-join-leave: true").replace("[&cStaff chat&8] &7<name>&8", "[&cTeam&8] &7<name>&8"))
        s.reportsFile.writeText("reports:\n- {author: eve, message: lag}\n")
        assertEquals(listOf("alice"), s.run("cmd alice staffchatreload").receivers("You do not have permission."))
        assertEquals(listOf("console"), s.run("cmd console staffchatreload").receivers("Config and reports reloaded."))
        val out = s.run("join bob staffchat.use", "cmd alice sc hi", "cmd console screports")
        assertEquals(listOf("alice", "console"), out.receivers("joined."))
        // The &c in the edited prefix reads as <reset><red>, which serializes as <red>Team</red>.
        assertEquals(listOf("alice", "bob", "console"), out.receivers("<red>Team</red>"))
        assertEquals(listOf("console"), out.receivers("lag"))
    }
}
