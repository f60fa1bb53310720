/*
 * Checks that Messages.parse turns legacy codes into MiniMessage formatting, keeps string
 * placeholder values literal and inserts component values as they are given.
 */
package com.ixvivia.util

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.minimessage.MiniMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessagesTest {
    @Test
    fun `codes become formatting, string values stay literal and components go in as they are`() {
        val name = Component.text("Al", NamedTextColor.BLUE)
        // A colour ends the bold before it, as legacy codes do.
        val parsed = Messages().parse("&l&cHi &o<name>&r <msg> <b>!", mapOf("msg" to "<red>x &a"), mapOf("name" to name))
        // &l becomes <bold>, &c becomes <reset><red>, &o becomes italic and &r a reset, while <b>
        // stays a bold tag.
        assertEquals("<red>Hi <italic><blue>Al</blue></italic></red> \\<red>x &a <bold>!", MiniMessage.miniMessage().serialize(parsed))
    }
}
