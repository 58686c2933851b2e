/*
 * Tests the death handling on a server with Steve and Alex, where Alex stands at (30,64,30)
 * holding two diamonds. The first test follows one death through the death message to all players,
 * the /back point saved at the death spot, the emptied inventory, the respawn at a set bed
 * location and the respawn selector. It then checks that choosing Spawn in the selector does not
 * replace the /back point. The other tests check that a respawn from the End portal skips the
 * selector, and that the keepinventory and keepxp permissions keep items and level.
 */
package org.bralevan.axocore.modules.death

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.event.player.PlayerRespawnEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Mensajes de muerte, punto de /back, inventario y XP por permiso y el selector de reaparición. */
class DeathTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "join Alex", "move Alex 30 64 30", "give Alex DIAMOND 2")
    }

    @Test
    fun `al morir se anuncia la causa, se guarda el punto de back y el selector lleva al spawn`() {
        val alex = server.player("Alex")
        // The bed respawn is set far from both the spawn and the death spot, so each later
        // position check points to a single cause.
        alex.respawnLocation = Location(alex.world, 100.5, 64.0, 100.5)
        val out = server.run("die Alex FALL")
        // Console copies are left out, so the expected list is the two players in join order.
        assertEquals(listOf("[Steve] ☠ Alex cayó desde muy alto.", "[Alex] ☠ Alex cayó desde muy alto."), out.filter { it.contains("☠") && !it.startsWith("[console]") })

        // The back point must be present, because !! throws if it is null and fails the test.
        val back = server.service<TeleportService>().getBackLocation(alex)!!
        assertEquals(Triple(30.0, 64.0, 30.0), Triple(back.x, back.y, back.z))
        // Without the keepinventory permission, every inventory slot is expected to be empty after
        // death.
        assertTrue(alex.inventory.contents.all { it == null })

        // Reaparece solo en la cama y el selector se abre; su botón Spawn lleva al spawn del mundo
        server.run("tick 5")
        // These ticks let the respawn complete and open the selector.
        assertEquals(100.5, alex.location.x)
        assertEquals("title: Punto de Reaparición", server.run("inv Alex").first())
        // Slot 15 in the selector is the Spawn button.
        assertEquals(listOf("AxoCore » Teletransportado correctamente."), server.said("Alex", "click Alex 15"))
        // The world spawn is expected at (0.5,64,0.5).
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Alex"))
        // El selector no pisa el punto de muerte: /back sigue llevando allí
        server.run("cmd Alex /back", "tick 80")
        // The 80 ticks cover the /back teleport wait.
        assertEquals(Triple(30.0, 64.0, 30.0), server.at("Alex"))
    }

    @Test
    fun `salir del End no abre el selector de reaparicion`() {
        val alex = server.player("Alex")
        // The respawn event is fired directly with reason END_PORTAL, with no death, to test that
        // this reason alone keeps the selector closed.
        Bukkit.getPluginManager().callEvent(PlayerRespawnEvent(alex, alex.location, PlayerRespawnEvent.RespawnReason.END_PORTAL))
        server.run("tick 5")
        assertNotEquals("title: Punto de Reaparición", server.run("inv Alex").first())
    }

    @Test
    fun `con los permisos se conservan inventario y nivel`() {
        val alex = server.player("Alex")
        alex.level = 5
        // The permissions are set before death, so they apply when the death is handled.
        server.run("perm Alex axocore.death.keepinventory true", "perm Alex axocore.death.keepxp true")
        val out = server.said("Steve", "die Alex ENTITY_ATTACK Steve")
        // A death by ENTITY_ATTACK that names Steve as the killer gives the "killed by" message.
        assertEquals(listOf("☠ Alex fue asesinado por Steve."), out)

        assertEquals(Material.DIAMOND, alex.inventory.getItem(0)?.type)
        // Level 5 is kept, as the level set before death shows.
        assertEquals(5, alex.level)
    }
}
