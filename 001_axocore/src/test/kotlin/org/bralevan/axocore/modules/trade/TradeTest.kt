/*
 * Tests the trade menu between Steve, who holds three diamonds, and Alex, who holds five emeralds.
 * When both confirm, the items swap; closing the menu or quitting returns each item to its owner;
 * unknown players and expired requests are refused. Each trade starts through openWithOffers, with
 * both items already offered.
 */
package org.bralevan.axocore.modules.trade

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class TradeTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "join Alex", "give Steve DIAMOND 3", "give Alex EMERALD 5")
    }

    /** Abre el intercambio y cada uno pone su ítem (raw 81 = primer slot de la barra) en su mitad. */
    private fun openWithOffers() = server.run(
        "cmd Steve /trade Alex", "cmd Alex /trade accept",
        "click Steve 81", "click Steve 0", "click Alex 81", "click Alex 8"
    )

    /**
     * inv with own lists the player's own inventory. The first line is dropped so only the slot
     * lines are compared.
     */
    private fun inv(player: String) = server.run("inv $player own").drop(1)

    @Test
    fun `los dos confirman y cada uno recibe el item del otro`() {
        openWithOffers()
        // Steve clicks slot 45 and Alex clicks slot 53, the two confirmations. said keeps only
        // Alex's lines.
        val done = server.said("Alex", "click Steve 45", "click Alex 53")
        assertEquals(listOf("AxoCore » Intercambio con Steve completado."), done)
        assertEquals(listOf("slot 0: EMERALD x5"), inv("Steve"))
        assertEquals(listOf("slot 0: DIAMOND x3"), inv("Alex"))
    }

    @Test
    fun `cerrar el menu o salir devuelve cada item a su dueño`() {
        openWithOffers()
        server.run("close Steve")
        assertEquals(listOf("slot 0: DIAMOND x3"), inv("Steve"))
        assertEquals(listOf("slot 0: EMERALD x5"), inv("Alex"))

        openWithOffers()
        val alex = server.player("Alex")
        // The player object is taken before the quit so Alex's inventory can still be checked
        // after he leaves.
        server.run("quit Alex")
        assertEquals(listOf("slot 0: DIAMOND x3"), inv("Steve"))
        assertTrue(alex.inventory.contains(Material.EMERALD, 5))
    }

    @Test
    fun `un jugador desconocido o una solicitud caducada se rechazan con un mensaje`() {
        assertEquals(listOf("AxoCore » El jugador Nobody no está en línea."), server.said("Steve", "cmd Steve /trade Nobody"))
        // Advancing exactly EXPIRY_TICKS is enough for the request to lapse.
        server.run("cmd Steve /trade Alex", "tick ${TradeService.EXPIRY_TICKS}")
        assertEquals(listOf("AxoCore » No tienes solicitudes de intercambio pendientes."), server.said("Alex", "cmd Alex /trade accept"))
    }
}
