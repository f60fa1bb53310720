/*
 * Exercises /report and /screports through Session: a report reaches the staff who are online, or
 * else it is written to reports.yml and a delayed notice goes out when staff log in. The cases pin
 * the order of refusals, the cooldown exemption for staff, the length cut and mailbox cap,
 * reloading a saved mailbox, listing, clearing and tab completion.
 */
package com.ixvivia.report

import com.ixvivia.Session
import com.ixvivia.receivers
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportServiceTest {
    @TempDir
    lateinit var dir: File
    private val s by lazy { Session(dir) }

    @Test
    fun `a report goes live to staff online, or else waits in reports yml with a login notice`() {
        s.run("join alice staffchat.reports", "join bob staffchat.report", "join carol staffchat.report")
        val live = s.run("cmd bob report he flies")
        // alice holds staffchat.reports, so she reads the report live, while bob gets the
        // confirmation and carol gets nothing.
        assertEquals(listOf("alice", "bob", "console"), live.receivers("he flies", "sent to the staff"))
        // A report that reached staff is not written to disk.
        assertTrue(!s.reportsFile.exists())

        val queued = s.run("quit alice", "cmd carol report she digs")
        assertEquals(listOf("carol", "console"), queued.receivers("she digs", "saved for the staff"))
        // The queued report is on disk at once, before any stop.
        assertTrue("author: carol" in s.reportsFile.readText())
        assertEquals(emptyList<String>(), s.run("join alice staffchat.reports", "tick 39"))
        // alice joined at tick 0, so the notice comes at tick 40, one tick after the 39 ticks that
        // printed nothing.
        assertEquals(listOf("[alice] <yellow>1 report(s) pending, see /screports."), s.run("tick"))
    }

    @Test
    fun `report refusals come in the code's order, and staff are never held by the cooldown`() {
        s.run("join alice staffchat.report staffchat.reports", "join bob staffchat.report", "join carol")
        s.config.set("reports.enabled", false)
        // The disabled check comes first, so even the console gets it before the players-only
        // refusal.
        assertEquals(listOf("console"), s.run("cmd console report x").receivers("Reports are disabled."))
        s.config.set("reports.enabled", true)
        assertEquals(listOf("console"), s.run("cmd console report x").receivers("Only players can use this."))
        assertEquals(listOf("carol"), s.run("cmd carol report x").receivers("You do not have permission."))
        assertEquals(listOf("bob"), s.run("cmd bob report").receivers("Usage: /report"))
        // bob's first report goes through, and the second, sent inside the cooldown, is refused.
        assertEquals(listOf("bob"), s.run("cmd bob report one", "cmd bob report two").receivers("before reporting again."))
        // alice also holds staffchat.reports, so both of her reports are confirmed.
        assertEquals(listOf("alice", "alice"), s.run("cmd alice report one", "cmd alice report two").receivers("sent to the staff"))
    }

    @Test
    fun `queued reports are cut to max-length, and the mailbox drops its oldest past the cap`() {
        s.config.set("reports.max-length", 5)
        s.config.set("reports.mailbox-max-size", 2)
        // A zero cooldown lets bob send three reports back to back.
        s.config.set("reports.cooldown-seconds", 0)
        s.run("join bob staffchat.report", "cmd bob report first", "cmd bob report second", "cmd bob report third")
        val list = s.run("cmd console screports")
        // Worked through: second is cut to secon at 5 characters, the third report pushes first
        // out of the two-slot mailbox, and drop(1) skips the header.
        assertEquals(listOf("secon", "third"), list.drop(1).map { it.substringAfterLast("<white>") })
    }

    @Test
    fun `queued reports survive a restart, and entries without author or message are skipped`() {
        s.run("join bob staffchat.report", "cmd bob report lost item")
        s.server.stop()
        s.reportsFile.appendText("- {author: eve, uuid: bad, message: no time}\n- {author: nomsg}\n- {message: no author}\n")
        // A fresh Session reads the same folder, and of the four entries only bob's and eve's are
        // listed after the header.
        val list = Session(dir).run("cmd console screports").filter { it.startsWith("[console]") }
        assertEquals(3, list.size)
        assertTrue("1. </dark_gray><yellow>bob " in list[1] && list[1].endsWith("lost item"))
        // A bad uuid and a missing time keep the entry; the time reads as the load moment.
        assertTrue("eve </yellow><gray>(0s ago)" in list[2] && list[2].endsWith("no time"))
    }

    @Test
    fun `screports lists the queued reports in order, then clears them for good`() {
        s.run("join bob staffchat.report", "join carol staffchat.report", "cmd bob report first", "cmd carol report second")
        val list = s.run("join alice staffchat.reports", "cmd alice screports")
        assertEquals(listOf(
            "[alice] <yellow>2 pending report(s):",
            "[alice] <dark_gray>1. </dark_gray><yellow>bob </yellow><gray>(0s ago)</gray><dark_gray>: </dark_gray><white>first",
            "[alice] <dark_gray>2. </dark_gray><yellow>carol </yellow><gray>(0s ago)</gray><dark_gray>: </dark_gray><white>second"
        ), list)
        assertEquals(listOf("alice"), s.run("cmd alice screports clear").receivers("2 report(s) removed."))
        assertEquals(listOf("alice"), s.run("cmd alice screports list").receivers("No reports are pending."))
        assertEquals(listOf("[alice tab] clear"), s.run("tab alice screports c"))
        // Neither login notice shows after 40 ticks, since the mailbox is now empty.
        assertEquals(emptyList<String>(), s.run("join dave staffchat.reports", "tick 40"))
        // The mailbox stays empty after a restart, so the clear was saved.
        assertEquals(listOf("console"), s.restart().run("cmd console screports").receivers("No reports are pending."))
    }

    @Test
    fun `screports refusals, usage and tab completion`() {
        s.run("join bob staffchat.report")
        assertEquals(listOf("bob"), s.run("cmd bob screports").receivers("You do not have permission."))
        // A lone space gives one empty argument, so every subcommand matches, but bob, who lacks
        // staffchat.reports, gets none.
        assertEquals(listOf("[bob tab] ", "[console tab] list clear"), s.run("tab bob screports ", "tab console screports "))
        assertEquals(listOf("console"), s.run("cmd console screports purge").receivers("Usage: /screports"))
        s.config.set("reports.enabled", false)
        // The disabled check wins even for the console, which holds every permission.
        assertEquals(listOf("console"), s.run("cmd console screports").receivers("Reports are disabled."))
    }
}
