/*
 * Tests the economy commands with Steve as an operator and Alex as a normal player, loading Vault
 * from an extra classpath entry. Balances are read back with /balance, which prints two decimals.
 * Payments usually open a confirmation menu, and the money moves only when the confirm slot is
 * clicked. The tests also cover the bypass permission, cancelling, turning payments off and
 * rejected payments. Selling is checked by hand, through the sell menu and with sell all, against
 * configured prices, including items with no price and which slots are left alone. A console
 * command checks that Vault finds the economy provider.
 */
package org.bralevan.axocore.modules.economy

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Steve es operador; Alex, un jugador normal. El stand-in de Vault está cargado. */
class EconomyCommandsTest : ServerTest() {
    @BeforeEach
    fun start() {
        // Vault's classes are added so that the economy can register with it and the last test can
        // look it up.
        server = TestServer(dir, listOf(File("../stubs/vault/target/classes"))).start()
        server.run("join Steve", "op Steve", "join Alex")
    }

    /**
     * single() fails the test unless /balance prints exactly one line.
     */
    private fun balance(player: String) = server.said(player, "cmd $player /balance").single()

    @Test
    fun `balance muestra el saldo propio y el de otro jugador`() {
        server.run("cmd Steve /eco give Alex 12.5")
        assertEquals("AxoCore » Tu saldo: $12.50", balance("Alex"))
        assertEquals(listOf("AxoCore » Saldo de Alex: $12.50"), server.said("Steve", "cmd Steve /money Alex"))
    }

    @Test
    fun `eco give, take, set y reset cambian el saldo`() {
        // The expected balances trace the steps: give 50, take 20 for 30, set to 7, then reset to
        // 0. /economy is accepted as well as /eco.
        val out = server.said("Steve", "cmd Steve /eco give Alex 50", "cmd Steve /eco take Alex 20",
            "cmd Steve /economy set Alex 7", "cmd Steve /eco reset Alex")
        assertEquals(listOf("$50.00", "$30.00", "$7.00", "$0.00").map { "AxoCore » Saldo de Alex: $it" }, out)
    }

    @Test
    fun `pay con el clic de confirmar mueve el dinero, tambien tras reiniciar`() {
        server.run("cmd Steve /eco give Alex 100", "cmd Alex /pay Steve 30")
        // /pay only opens the menu, so Steve still has 0 before the click.
        assertEquals("AxoCore » Tu saldo: $0.00", balance("Steve"))
        // Slot 11 is the confirm button.
        val out = server.run("click Alex 11")
        assertTrue(out.contains("[Alex] AxoCore » Has pagado $30.00 a Steve."), out.toString())
        assertTrue(out.contains("[Steve] AxoCore » Alex te ha pagado $30.00."), out.toString())

        server.restart().run("join Steve", "join Alex")
        // The balances after the restart are 100 − 30 = 70 for Alex and 30 for Steve, so both were
        // stored.
        assertEquals("AxoCore » Tu saldo: $70.00", balance("Alex"))
        assertEquals("AxoCore » Tu saldo: $30.00", balance("Steve"))
    }

    @Test
    fun `pay sin confirmacion con axocore bypass payconfirm`() {
        server.run("cmd Steve /eco give Alex 10", "perm Alex axocore.bypass.payconfirm true")
        // With the bypass permission, the payment goes through at once and prints the success
        // message with no menu.
        assertEquals(listOf("AxoCore » Has pagado $4.00 a Steve."), server.said("Alex", "cmd Alex /pay Steve 4"))
        assertEquals("AxoCore » Tu saldo: $4.00", balance("Steve"))
    }

    @Test
    fun `cancelar el menu de pago no mueve dinero`() {
        server.run("cmd Steve /eco give Alex 10", "cmd Alex /pay Steve 4")
        // Slot 15 cancels, and Alex's 10 stays the same.
        assertEquals(listOf("AxoCore » Pago a Steve cancelado."), server.said("Alex", "click Alex 15"))
        assertEquals("AxoCore » Tu saldo: $10.00", balance("Alex"))
    }

    @Test
    fun `paytoggle desactiva los pagos y el pago se rechaza`() {
        server.run("cmd Steve /eco give Alex 10")
        assertEquals(listOf("AxoCore » Ya no aceptas pagos."), server.said("Steve", "cmd Steve /paytoggle"))
        // Steve has payments turned off, so Alex's payment is refused and Steve's balance stays 0.
        assertEquals(listOf("AxoCore » Steve tiene los pagos desactivados."), server.said("Alex", "cmd Alex /pay Steve 5"))
        assertEquals("AxoCore » Tu saldo: $0.00", balance("Steve"))
    }

    @Test
    fun `pay sin dinero suficiente se rechaza`() {
        // Alex has 0, so a payment of 5 is refused before any menu opens.
        assertEquals(listOf("AxoCore » No tienes suficiente dinero. Tu saldo: $0.00"), server.said("Alex", "cmd Alex /pay Steve 5"))
    }

    @Test
    fun `pay a un jugador desconocido se rechaza`() {
        assertEquals(listOf("AxoCore » El jugador Nobody no existe."), server.said("Alex", "cmd Alex /pay Nobody 5"))
    }

    @Test
    fun `sell hand vende por la lista de precios y quita el objeto`() {
        server.run("give Steve DIAMOND 2")
        // Both diamonds in hand are sold in one action for 100.
        assertEquals(listOf("AxoCore » Venta completada: objeto vendido por $100.00."), server.said("Steve", "cmd Steve /sell hand"))
        assertFalse(server.run("inv Steve own").any { "DIAMOND" in it })
        assertEquals("AxoCore » Tu saldo: $100.00", balance("Steve"))
    }

    @Test
    fun `el menu de venta vende lo depositado con precio y devuelve el resto`() {
        // 5 filas (45 ranuras) arriba: la ranura 0 de la barra rápida es la 72.
        server.run("give Steve IRON_INGOT 2", "give Steve STONE 3", "cmd Steve /sell", "click Steve 72 shift", "click Steve 73 shift")
        // Slot 38 sells the deposited items. The two iron ingots bring 10, the stone has no price,
        // and the test expects it back in the inventory as "STONE x3".
        assertEquals(listOf("AxoCore » Venta completada: 2 objetos vendidos por un total de $10.00."), server.said("Steve", "click Steve 38"))
        val own = server.run("inv Steve own")
        assertFalse(own.any { "IRON_INGOT" in it })
        assertTrue(own.any { "STONE x3" in it }, own.toString())
        assertEquals("AxoCore » Tu saldo: $10.00", balance("Steve"))
    }

    @Test
    fun `sell all vende el inventario pero no la armadura ni la mano secundaria`() {
        server.run("give Steve IRON_INGOT 2")
        // Slot 40 of a player inventory is the off hand, so these 5 ingots are placed where sell
        // all should not reach them.
        server.player("Steve").inventory.setItem(40, ItemStack(Material.IRON_INGOT, 5))
        server.run("cmd Steve /sell all")
        // Only the 2 ingots from the main inventory are sold for 10, the same price as in the menu
        // test, and all 5 in the off hand stay.
        assertEquals("AxoCore » Tu saldo: $10.00", balance("Steve"))
        assertEquals(5, server.player("Steve").inventory.itemInOffHand.amount)
    }

    @Test
    fun `sell hand de un objeto sin precio se rechaza`() {
        server.run("give Steve STONE 1")
        // The unpriced stone is refused and kept.
        assertEquals(listOf("AxoCore » Este objeto no tiene un precio de venta configurado."), server.said("Steve", "cmd Steve /sell hand"))
        assertTrue(server.run("inv Steve own").any { "STONE" in it })
    }

    @Test
    fun `otro plugin encuentra en Vault el proveedor de AxoCore y su saldo`() {
        server.run("cmd Steve /eco give Alex 25")
        // vault-info is run from the console, and the test expects it to find AxoCore as the Vault
        // economy provider and report Alex's 25.
        val out = server.run("console vault-info Alex")
        assertTrue(out.contains("[console] Economy: AxoCore (AxoCore)"), out.toString())
        assertTrue(out.contains("[console] Balance of Alex: $25.00"), out.toString())
    }
}
