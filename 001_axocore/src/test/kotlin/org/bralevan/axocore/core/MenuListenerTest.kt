package org.bralevan.axocore.core

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.bukkit.event.inventory.InventoryType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** MenuListener: el clic llega al MenuItem del slot y se cancela salvo en menús con cancelClicks = false. */
class MenuListenerTest : ServerTest() {
    @Test
    fun `un clic llega al item del menu y no saca nada salvo en la papelera`() {
        server = TestServer(dir).start()
        server.run("join Alex", "give Alex DIAMOND", "perm Alex axocore.utility.trash true", "cmd Alex /home")
        val alex = server.player("Alex")

        // El libro de información no tiene acción: el clic se cancela y el libro sigue ahí
        server.run("click Alex 40")
        assertFalse(server.run("inv Alex").any { it.startsWith("cursor:") })
        assertEquals(Material.BOOK, alex.openInventory.topInventory.getItem(40)?.type)

        // El hueco libre (slot 10) cierra el menú y explica /sethome
        val out = server.said("Alex", "click Alex 10")
        assertEquals(listOf("AxoCore » Usa /sethome <nombre> para guardar una nueva ubicación."), out)
        assertEquals(InventoryType.CRAFTING, alex.openInventory.type)

        // La papelera deja mover ítems: el diamante de la barra (raw 63) pasa al slot 0
        server.run("cmd Alex /trash", "click Alex 63", "click Alex 0")
        assertEquals(Material.DIAMOND, alex.openInventory.topInventory.getItem(0)?.type)
    }
}
