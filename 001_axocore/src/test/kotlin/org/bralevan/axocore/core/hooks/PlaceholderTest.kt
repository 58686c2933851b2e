/*
 * Checks that each %axocore_*% placeholder resolves to the player's current state once
 * PlaceholderAPI is loaded. The test sets up known state through commands, then resolves every key
 * and compares them all in one map.
 */
package org.bralevan.axocore.core.hooks

import me.clip.placeholderapi.PlaceholderAPI
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Los marcadores %axocore_*% con el stand-in de PlaceholderAPI cargado. */
class PlaceholderTest : ServerTest() {
    @Test
    fun `cada marcador axocore muestra el valor del jugador`() {
        server = TestServer(dir).start()
        // Each toggle command is run once from its default, so the expected values show the
        // default flipped.
        server.run("join Steve", "op Steve", "cmd Steve /chattoggle", "cmd Steve /msgtoggle", "cmd Steve /socialspy",
            "cmd Steve /mentiontoggle", "cmd Steve /paytoggle", "cmd Steve /announcetoggle", "cmd Steve /fly", "cmd Steve /god",
            "cmd Steve /speed 10", "cmd Steve /setwarp w1", "cmd Steve /setwarp w2", "cmd Steve /sethome casa",
            "cmd Steve /nick Capi", "cmd Steve /eco give Steve 1234567.891")
        // 1234567.891 is kept raw and also formatted to two decimals with grouping, giving
        // 1,234,567.89; an unknown key such as nada is left unchanged.
        val expected = mapOf(
            "toggle_chat" to "false", "toggle_pm" to "false", "toggle_socialspy" to "true", "toggle_mentions" to "false",
            "toggle_pay" to "false", "toggle_teleport" to "true", "toggle_announcements" to "false", "is_fly" to "true",
            "is_god" to "true", "fly_speed" to "1.0", "walk_speed" to "2.5", "warps_count" to "2", "homes_count" to "1",
            "nickname" to "Capi", "displayname" to "Capi", "balance" to "1234567.891", "balance_formatted" to "1,234,567.89",
            "nada" to "%axocore_nada%"
        )
        // setPlaceholders needs the live Player object, not the name.
        val steve = server.player("Steve")
        // Resolving every key into a map lets one assertion report all mismatching placeholders at
        // once.
        assertEquals(expected, expected.mapValues { PlaceholderAPI.setPlaceholders(steve, "%axocore_${it.key}%") })
    }
}
