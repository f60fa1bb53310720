/*
 * Drives IxviVia's staff and manager chat through Session: console lines join players with chosen
 * permissions, run commands, chat and tick, and receivers names who got each printed line. Cases
 * cover delivery, refusal order, auto-send with its action bar, muting, and join, leave and quit
 * handling.
 */
package com.ixvivia

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatChannelTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy because JUnit fills the TempDir field only after it builds the test instance, so an
     * eager initializer would read dir while it is still unset.
     */
    private val s by lazy { Session(dir) }

    @Test
    fun `a channel message reaches its readers and the console, the text unchanged`() {
        s.run("join alice staffchat.use", "join bob staffchat.use managerchat.use", "join carol")
        // The serializer escapes the typed <red> and leaves &c as it is, so the sent text is never
        // parsed for tags or codes.
        val line = "<gray>alice</gray><dark_gray>: </dark_gray><white>hi \\<red>there &c"
        assertEquals(listOf("alice", "bob", "console"), s.run("cmd alice sc hi <red>there &c").receivers(line))
        assertEquals(listOf("bob", "console"), s.run("cmd bob scm boss talk").receivers("boss talk"))
    }

    @Test
    fun `channel refusals`() {
        s.run("join alice staffchat.use", "join carol")
        s.config.set("enabled", false)
        // With the channel off, the console still gets the players-only refusal and carol the
        // permission one, and only a permitted player sees the disabled notice.
        assertEquals(listOf("console"), s.run("cmd console sc hi").receivers("Only players can use this."))
        assertEquals(listOf("carol"), s.run("cmd carol sc hi").receivers("You do not have permission."))
        assertEquals(listOf("alice"), s.run("cmd alice sc hi").receivers("Staff chat is disabled."))
    }

    @Test
    fun `auto-send routes chat into one channel, with an action bar kept alive`() {
        s.run("join alice staffchat.use managerchat.use", "join bob")
        val on = s.run("cmd alice sc", "chat alice psst")
        assertEquals(listOf("alice", "alice action bar"), on.receivers("Staff chat: auto-send on.", "Chat Enabled"))
        assertEquals(listOf("alice", "console"), on.receivers("psst"))
        // The clock starts at 0, so ticks 1 to 19 print nothing, and then ticks 20 to 40 resend
        // the bar twice while auto-send stays on.
        assertEquals(emptyList<String>(), s.run("tick 19"))
        assertEquals(listOf("alice action bar", "alice action bar"), s.run("tick 21").receivers("Chat Enabled"))

        // Manager chat takes over from staff chat; turning it off clears the bar.
        assertEquals(listOf("alice", "console"), s.run("cmd alice scm", "chat alice boss").filter { "Manager chat</red>" in it }.receivers("boss"))
        // Turning manager auto-send off sends an empty action bar, which clears it.
        assertEquals(listOf("[alice action bar] "), s.run("cmd alice scm").filter { "action bar" in it })
        assertEquals(listOf("alice", "bob", "console"), s.run("chat alice out loud").receivers("\\<alice> out loud"))

        // A player who lost the permission drops out at the next chat.
        s.run("cmd alice sc")
        // hasPermission reads this live set, so the removal takes effect at once.
        s.server.players.getValue("alice").permissions -= "staffchat.use"
        assertEquals(listOf("alice", "bob", "console"), s.run("chat alice public").receivers("\\<alice> public"))
    }

    @Test
    fun `a muted player receives none of the channel's lines, even on a disabled channel`() {
        s.run("join alice staffchat.use staffchat.toggle", "join bob staffchat.use")
        assertEquals(listOf("bob"), s.run("cmd bob sctoggle").receivers("You do not have permission."))
        assertEquals(listOf("alice"), s.run("cmd alice sctoggle").receivers("Staff chat muted."))
        assertEquals(listOf("bob", "console"), s.run("cmd bob sc hey").receivers("hey"))
        s.config.set("enabled", false)
        assertEquals(listOf("alice"), s.run("cmd alice sctoggle").receivers("Staff chat unmuted."))
    }

    @Test
    fun `join and leave notices go to the other staff, and quitting clears auto-send and mutes`() {
        s.config.set("show-join-leave", true)
        s.run("join alice staffchat.use")
        // Bob himself and carol, who lacks staffchat.use, get no notice, and carol's own join
        // sends none.
        assertEquals(listOf("alice", "console"), s.run("join bob staffchat.use staffchat.toggle", "join carol").receivers("joined."))
        s.run("cmd bob sc", "cmd bob sctoggle")
        assertEquals(listOf("alice", "console"), s.run("quit bob").receivers("left."))
        // The rejoined bob keeps his name and uuid, yet he chats publicly and hears ping, so
        // quitting cleared both his auto-send and his mute.
        val back = s.run("join bob staffchat.use", "chat bob hello", "cmd alice sc ping")
        assertEquals(listOf("alice", "bob", "carol", "console"), back.receivers("\\<bob> hello"))
        assertEquals(listOf("alice", "bob", "console"), back.receivers("ping"))
    }
}
