/*
 * Tests spawn, warp and back teleports, where a normal player, Alex, uses points that the operator
 * Steve created in setup. Teleports wait 60 ticks, so tests advance time with tick 60 before
 * checking the location string. The restart test checks that warps and spawn still work after the
 * server starts again from the same folder.
 */
package org.bralevan.axocore.modules.teleport

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * /spawn, /setspawn, /warp, /setwarp, /delwarp y /back en el servidor stand-in. Steve (op) crea los
 * puntos; Alex es un jugador normal, con el warmup de 3 segundos (60 ticks).
 */
class SpawnWarpBackTest : ServerTest() {
    @BeforeEach
    fun start() {
        // Un warp con permiso propio, importado por la migración de warps.yml al arrancar
        File(dir, "plugins/AxoCore").mkdirs()
        // The file is written before start so it is read on startup. The VIP warp at 7.5, 80, 7.5
        // requires axocore.warp.vip.
        File(dir, "plugins/AxoCore/warps.yml").writeText(
            "warps:\n  VIP:\n    world: world\n    x: 7.5\n    y: 80.0\n    z: 7.5\n    permission: axocore.warp.vip\n"
        )
        server = TestServer(dir).start()
        // The order matters because /setwarp and /setspawn take Steve's current position: Tienda
        // is 100 70 100 and spawn is -50 65 20. Alex ends at 5 64 5, which is where every test
        // begins.
        server.run("join Steve", "op Steve", "join Alex", "move Steve 100 70 100", "cmd Steve /setwarp Tienda",
            "move Steve -50 65 20", "cmd Steve /setspawn", "move Alex 5 64 5")
    }

    @Test
    fun `warp lleva al warp tras el warmup`() {
        // The lowercase name tienda reaches the warp saved as Tienda.
        assertTrue(server.said("Alex", "cmd Alex /warp tienda").single().contains("Serás teletransportado en 3 segundos"))
        // Right after the command Alex has not moved yet.
        assertEquals("world 5.0 64.0 5.0 yaw 0.0 pitch 0.0", server.location("Alex"))
        server.run("tick 60")
        assertEquals("world 100.0 70.0 100.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }

    @Test
    fun `warp sin nombre lista solo los warps permitidos y un warp con permiso se niega sin el`() {
        // Alex lacks the VIP permission, so only Tienda is listed.
        assertEquals(listOf("AxoCore » Warps disponibles: Tienda"), server.said("Alex", "cmd Alex /warps"))
        assertEquals(listOf("AxoCore » No tienes permiso para usar el warp VIP."), server.said("Alex", "cmd Alex /warp vip"))
        server.run("perm Alex axocore.warp.vip true")
        // Once the permission is granted, /warp with no name lists both warps.
        assertEquals(listOf("AxoCore » Warps disponibles: Tienda, VIP"), server.said("Alex", "cmd Alex /warp"))
    }

    @Test
    fun `delwarp borra el warp y despues no existe`() {
        assertEquals(listOf("AxoCore » Warp Tienda borrado."), server.said("Steve", "cmd Steve /delwarp Tienda"))
        assertEquals(listOf("AxoCore » El warp Tienda no existe."), server.said("Alex", "cmd Alex /warp Tienda"))
    }

    @Test
    fun `spawn lleva al spawn fijado tras el warmup`() {
        server.run("cmd Alex /spawn", "tick 60")
        assertEquals("world -50.0 65.0 20.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }

    @Test
    fun `back sin punto avisa y tras morir vuelve al punto de muerte`() {
        assertEquals(listOf("AxoCore » No tienes ninguna ubicación anterior a la que volver."), server.said("Alex", "cmd Alex /back"))
        // Dying at 30 64 -30 records that spot as the back point, and respawning puts Alex at 0.5
        // 64 0.5.
        server.run("move Alex 30 64 -30", "die Alex FALL", "respawn Alex")
        assertEquals("world 0.5 64.0 0.5 yaw 0.0 pitch 0.0", server.location("Alex"))
        server.run("cmd Alex /back", "tick 60")
        assertEquals("world 30.0 64.0 -30.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }

    @Test
    fun `warps y spawn siguen tras reiniciar`() {
        server.restart().run("join Alex")
        server.run("cmd Alex /warp Tienda", "tick 60")
        assertEquals("world 100.0 70.0 100.0 yaw 0.0 pitch 0.0", server.location("Alex"))
        server.run("cmd Alex /spawn", "tick 60")
        assertEquals("world -50.0 65.0 20.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }

    @Test
    fun `un warmup cancelado al moverse no anula el siguiente ni deja punto de back`() {
        // Moving one block on x during the warmup cancels the spawn teleport. The cancelled
        // teleport must not leave a back point.
        server.run("cmd Alex /spawn", "move Alex 6 64 5")
        assertEquals(listOf("AxoCore » No tienes ninguna ubicación anterior a la que volver."), server.said("Alex", "cmd Alex /back"))
        server.run("cmd Alex /warp Tienda", "tick 60")
        assertEquals("world 100.0 70.0 100.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }

    @Test
    fun `el bypass de la espera teletransporta al momento`() {
        // With the countdown bypass the teleport happens at once, so no tick is needed before the
        // check.
        server.run("perm Alex axocore.bypass.teleport.countdown true", "cmd Alex /spawn")
        assertEquals("world -50.0 65.0 20.0 yaw 0.0 pitch 0.0", server.location("Alex"))
    }
}
