/*
 * Tests kits: claiming from the menu with a cooldown, items dropping when the inventory is full,
 * the preview menu, cost and one-time kits, and creating and deleting kits. There is no
 * @BeforeEach, so each test starts its own server. This lets the cost test write a kit YAML file
 * before the start. has() checks that one stack has an exact type and amount. slotOf() finds a
 * kit's menu slot by its quoted display name in the "inv" dump, so the tests do not depend on the
 * menu layout.
 */
package org.bralevan.axocore.modules.kit

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.Material
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** /kit (menú, reclamo con cooldown, vista previa, un solo uso y costo), /createkit y /deletekit. */
class KitTest : ServerTest() {
    /**
     * The amount must match one stack exactly, so merged stacks count as a single larger amount.
     */
    private fun has(name: String, material: Material, amount: Int) =
        server.player(name).inventory.contents.any { it != null && it.type == material && it.amount == amount }

    /** El slot del menú abierto cuyo ítem lleva ese nombre. */
    private fun slotOf(name: String, kitName: String): Int =
        server.run("inv $name").first { it.contains("'$kitName'") }.substringAfter("slot ").substringBefore(":").toInt()

    @Test
    fun `el menu reclama un kit y su cooldown impide repetirlo`() {
        server = TestServer(dir).start()
        server.run("join Alex", "cmd Alex /kit")
        val slot = slotOf("Alex", "Inicial")

        // Clicking the Inicial slot claims the kit that /kit starter refers to below.
        assertEquals(listOf("AxoCore » ¡Has reclamado el kit Inicial!"), server.said("Alex", "click Alex $slot"))
        assertTrue(has("Alex", Material.STONE_SWORD, 1) && has("Alex", Material.BREAD, 16))

        val again = server.said("Alex", "cmd Alex /kit starter")
        // Only the start of the cooldown message is compared.
        assertTrue(again.single().startsWith("AxoCore » Debes esperar 86"), again.toString())
        // With no stack of 32 bread, the second claim gave nothing.
        assertFalse(has("Alex", Material.BREAD, 32))
    }

    @Test
    fun `con el inventario lleno los items del kit caen al suelo`() {
        server = TestServer(dir).start()
        server.run("join Alex")
        val alex = server.player("Alex")
        // Slots 0 to 35 are the main inventory and hotbar, and each is filled with a full stack of
        // 64 stone.
        for (slot in 0 until 36) alex.inventory.setItem(slot, ItemStack(Material.STONE, 64))
        server.run("cmd Alex /kit starter")
        // The kit items are looked for among the item entities in the world.
        val dropped = alex.world.entities.filterIsInstance<Item>().map { it.itemStack.type }
        assertTrue(Material.STONE_SWORD in dropped && Material.BREAD in dropped, dropped.toString())
    }

    @Test
    fun `la vista previa muestra los items y su boton reclama`() {
        server = TestServer(dir).start()
        server.run("join Alex", "cmd Alex /kit preview tools")
        // The preview dump begins with the title, then slot 0 with the first kit item.
        assertEquals(listOf("title: Previsualización: Herramientas", "slot 0: IRON_PICKAXE x1"), server.run("inv Alex").take(2))

        // Slot 31 in the preview is the claim button.
        assertEquals(listOf("AxoCore » ¡Has reclamado el kit Herramientas!"), server.said("Alex", "click Alex 31"))
        assertTrue(has("Alex", Material.IRON_AXE, 1))
    }

    @Test
    fun `un kit con costo cobra y uno de un solo uso no se repite`() {
        val kit = File(dir, "plugins/AxoCore/kits/vip.yml")
        kit.parentFile.mkdirs()
        // This kit costs 50, is one-time only and gives 2 diamonds, and it is written before the
        // server starts.
        kit.writeText("name: VIP\ncost: 50\none-time: true\nitems:\n  gema:\n    material: DIAMOND\n    amount: 2\n")
        server = TestServer(dir).start()
        server.run("join Alex")
        val economy = server.service<EconomyService>()
        val uuid = server.player("Alex").uniqueId

        // A new player has 0, so the cost of 50 is refused.
        assertEquals(listOf("AxoCore » No tienes dinero suficiente (\$50.0) para este kit."), server.said("Alex", "cmd Alex /kit vip"))
        economy.deposit(uuid, 60.0)
        assertEquals(listOf("AxoCore » ¡Has reclamado el kit VIP!"), server.said("Alex", "cmd Alex /kit vip"))
        assertTrue(has("Alex", Material.DIAMOND, 2))
        // 60 − 50 = 10 remains.
        assertEquals(10.0, economy.getBalance(uuid))

        assertEquals(listOf("AxoCore » Este kit solo puede ser reclamado una única vez."), server.said("Alex", "cmd Alex /kit vip"))
        // A refused second claim does not charge again, so the balance stays 10.
        assertEquals(10.0, economy.getBalance(uuid))
    }

    @Test
    fun `createkit guarda el inventario como kit y deletekit lo quita`() {
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve", "give Steve DIAMOND 3")
        // The kit is saved as dia.yml, in lower case, while the message keeps "Dia".
        assertEquals(listOf("¡Kit 'Dia' creado con éxito con 1 ítems!"), server.said("Steve", "cmd Steve /createkit Dia 0"))
        assertTrue(File(dir, "plugins/AxoCore/kits/dia.yml").exists())

        server.player("Steve").inventory.clear()
        server.run("cmd Steve /kit dia")
        // The saved kit gives back the 3 diamonds after the inventory is cleared.
        assertTrue(has("Steve", Material.DIAMOND, 3))

        assertEquals(listOf("¡Kit 'dia' eliminado correctamente!"), server.said("Steve", "cmd Steve /deletekit dia"))
        assertFalse(File(dir, "plugins/AxoCore/kits/dia.yml").exists())
        // After deletion the file is gone and /kit says the kit does not exist.
        assertEquals(listOf("El kit 'dia' no existe."), server.said("Steve", "cmd Steve /kit dia"))
    }
}
