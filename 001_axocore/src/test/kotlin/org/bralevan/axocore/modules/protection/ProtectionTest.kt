/*
 * Checks that with block breaking turned off in the protection rules, a normal player cannot break
 * a block while an operator can. Both the lines returned by server.run and the block left in the
 * world are verified.
 */
package org.bralevan.axocore.modules.protection

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtectionTest : ServerTest() {
    @Test
    fun `con block-break en false un jugador no rompe bloques y el staff si`() {
        val rules = File(dir, "plugins/AxoCore/modulos/protection.yml")
        rules.parentFile.mkdirs()
        // The replace changes nothing if the shipped file lacks the exact text block-break: true.
        // The rules are written before start because the plugin reads them on startup.
        rules.writeText(File("src/main/resources/modulos/protection.yml").readText().replace("block-break: true", "block-break: false"))
        server = TestServer(dir).start()
        server.run("join Alex", "join Steve", "op Steve")
        val world = server.player("Alex").world

        assertEquals(listOf("[Alex] No puedes construir en este mundo.", "Alex could not break GRASS_BLOCK at 3 63 3 (cancelled)"), server.run("break Alex 3 63 3"))
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(3, 63, 3).type)
        // Placing still works for Alex, because only block-break was turned off.
        assertEquals(listOf("Alex placed STONE at 3 64 3"), server.run("place Alex 3 64 3 STONE"))

        assertEquals(listOf("Steve broke GRASS_BLOCK at 3 63 3"), server.run("break Steve 3 63 3"))
        assertEquals(Material.AIR, world.getBlockAt(3, 63, 3).type)
    }
}
