package com.ixvivia.util

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

/**
 * Turns config templates into components. Templates take the legacy `&` codes as well as
 * MiniMessage tags; `<key>` placeholders are filled after the codes are read, so a value is never
 * parsed for codes or tags.
 */
class Messages {
    private val miniMessage = MiniMessage.miniMessage()

    fun parse(
        template: String,
        strings: Map<String, String> = emptyMap(),
        components: Map<String, Component> = emptyMap()
    ): Component {
        // Each code becomes one tag, case folded: "&l&C" gives "<bold><reset><red>".
        val tagged = LEGACY_CODE.replace(template) { "<${CODE_TAGS.getValue(it.groupValues[1].lowercase())}>" }
        // Unparsed string values show "<red>" as text.
        val placeholders = strings.map { (key, value) -> Placeholder.unparsed(key, value) } +
            components.map { (key, value) -> Placeholder.component(key, value) }
        return miniMessage.deserialize(tagged, TagResolver.resolver(placeholders))
    }

    private companion object {
        /**
         * Only these characters match, so the getValue lookup never misses; "&x" or "&z" stays as
         * text.
         */
        val LEGACY_CODE = Regex("&([0-9a-fk-orA-FK-OR])")

        /** A legacy colour also ends the decorations before it, hence the reset. */
        val CODE_TAGS = listOf(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
        ).mapIndexed { index, color -> index.toString(16) to "reset><$color" }.toMap() + mapOf(
            "k" to "obfuscated", "l" to "bold", "m" to "strikethrough", "n" to "underlined", "o" to "italic",
            "r" to "reset"
        )
    }
}
