/*
 * Tests the utility commands that the operator Steve runs on himself and on Alex. Each test starts
 * a new server with both players joined. It checks either the single reply Steve receives or the
 * player state read back through the steve and alex getters. Menus are driven by click with raw
 * slot numbers, and closing a menu is what carries edits over to the other inventory.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Los comandos de utilidad, usados por un operador (Steve) sobre sí mismo y sobre Alex. */
class UtilityCommandsTest : ServerTest() {
    /**
     * These getters look the player up again on every access instead of holding one object.
     */
    private val steve get() = server.player("Steve")
    private val alex get() = server.player("Alex")

    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve", "join Alex")
    }

    private fun said(line: String) = server.said("Steve", line)

    @Test
    fun `fly y god, propios y de otro jugador`() {
        assertEquals(listOf("Modo de vuelo activado."), said("cmd Steve /fly"))
        assertTrue(steve.allowFlight)
        assertEquals(listOf("Modo de vuelo activado para Alex."), said("cmd Steve /fly Alex"))
        assertTrue(alex.allowFlight)
        assertEquals(listOf("Modo de vuelo desactivado."), said("cmd Steve /fly"))
        assertFalse(steve.allowFlight)

        assertEquals(listOf("Modo Dios (inmortal) activado."), said("cmd Steve /god"))
        assertEquals(listOf("Steve took no damage (cancelled)"), server.run("die Steve FALL"))
        assertEquals(listOf("Modo Dios desactivado."), said("cmd Steve /god"))
    }

    @Test
    fun `un jugador que no esta conectado es un error y no cambia a quien escribe`() {
        // With an unknown name, each command fails and Steve's own flight, food and game mode stay
        // unchanged, so a bad target does not fall back to the sender.
        assertEquals(listOf("Jugador no encontrado o no eres un jugador."), said("cmd Steve /fly Nadie"))
        assertFalse(steve.allowFlight)
        steve.foodLevel = 3
        assertEquals(listOf("Jugador no encontrado."), said("cmd Steve /feed Nadie"))
        assertEquals(3, steve.foodLevel)
        server.run("cmd Steve /gamemode creative Nadie")
        assertEquals(GameMode.SURVIVAL, steve.gameMode)
    }

    @Test
    fun `heal y feed restauran vida y comida`() {
        steve.health = 4.0
        steve.foodLevel = 3
        assertEquals(listOf("Tu vida y alimentación han sido completamente restauradas."), said("cmd Steve /heal"))
        assertEquals(20.0, steve.health)
        assertEquals(20, steve.foodLevel)

        alex.foodLevel = 5
        assertEquals(listOf("Has saciado el hambre de Alex."), said("cmd Steve /feed Alex"))
        assertEquals(20, alex.foodLevel)
    }

    @Test
    fun `speed cambia la velocidad de caminar o de vuelo`() {
        assertEquals(listOf("Velocidad de caminata fijada en 5."), said("cmd Steve /speed 5"))
        // Speed n sets n times 0.05: 5 gives 0.25 for walking, and 10 gives 0.5 for flying.
        assertEquals(0.25f, steve.walkSpeed)

        server.run("cmd Steve /fly")
        // Flying is set directly so /speed changes the fly speed instead of the walk speed.
        steve.isFlying = true
        assertEquals(listOf("Velocidad de vuelo fijada en 10."), said("cmd Steve /speed 10"))
        assertEquals(0.5f, steve.flySpeed)
        // 11 is outside 1 to 10, so only the usage line comes back.
        assertEquals(listOf("Uso: /speed <1-10>"), said("cmd Steve /speed 11"))
    }

    @Test
    fun `gamemode y sus atajos`() {
        assertEquals(listOf("Modo de juego cambiado a creative."), said("cmd Steve /gamemode creative"))
        assertEquals(GameMode.CREATIVE, steve.gameMode)
        // gms, gma and gmsp switch Steve to survival, adventure and spectator, while gmc with a
        // name changes Alex instead.
        server.run("cmd Steve /gms")
        assertEquals(GameMode.SURVIVAL, steve.gameMode)
        server.run("cmd Steve /gma")
        assertEquals(GameMode.ADVENTURE, steve.gameMode)
        server.run("cmd Steve /gmsp")
        assertEquals(GameMode.SPECTATOR, steve.gameMode)
        server.run("cmd Steve /gmc Alex")
        assertEquals(GameMode.CREATIVE, alex.gameMode)
        assertEquals(listOf("Modo de juego inválido."), said("cmd Steve /gamemode volar"))
    }

    @Test
    fun `hat pone el item de la mano en la cabeza y repair lo repara`() {
        server.run("give Steve DIAMOND_BLOCK")
        assertEquals(listOf("¡Te has colocado el objeto en la cabeza como sombrero!"), said("cmd Steve /hat"))
        assertEquals(Material.DIAMOND_BLOCK, steve.inventory.helmet?.type)
        // The hand is empty afterwards, so the item was moved, not copied.
        assertTrue(steve.inventory.itemInMainHand.type.isAir)

        val sword = ItemStack(Material.DIAMOND_SWORD)
        // itemMeta gives a copy, so the changed meta is set back on the sword, leaving it with 100
        // points of damage.
        sword.itemMeta = (sword.itemMeta as Damageable).apply { damage = 100 }
        steve.inventory.setItemInMainHand(sword)
        assertEquals(listOf("¡Ítem reparado con éxito!"), said("cmd Steve /repair"))
        assertFalse((steve.inventory.itemInMainHand.itemMeta as Damageable).hasDamage())
        assertEquals(listOf("El ítem en tu mano no puede ser reparado o ya está como nuevo."), said("cmd Steve /repair"))
    }

    @Test
    fun `clearinventory pide confirmacion en un menu`() {
        server.run("give Steve DIAMOND 5", "cmd Steve /clearinventory")
        // Slot 15 of the confirmation menu cancels and slot 11 confirms. The diamonds in slot 0
        // survive the cancel.
        assertEquals(listOf("Limpieza de inventario cancelada."), said("click Steve 15"))
        assertEquals(Material.DIAMOND, steve.inventory.getItem(0)?.type)

        server.run("cmd Steve /ci")
        assertEquals(listOf("Tu inventario ha sido vaciado."), said("click Steve 11"))
        assertTrue(steve.inventory.contents.all { it == null })
    }

    @Test
    fun `trash, invsee y enderchest abren sus inventarios`() {
        // inv Steve lists the open menu, with its title on the first line.
        server.run("perm Steve axocore.utility.trash true", "cmd Steve /trash")
        assertEquals("title: Basurero (Los ítems se eliminarán)", server.run("inv Steve").first())

        server.run("give Alex EMERALD 5")
        alex.enderChest.setItem(0, ItemStack(Material.GOLD_INGOT))
        server.run("cmd Steve /invsee Alex")
        assertEquals("title: Inspección: Alex", server.run("inv Steve").first())
        // Menu slot 45 holds Alex's first inventory slot, and below, menu slot 9 holds his ender
        // chest slot 0, so both views place real items after an offset.
        assertEquals(Material.EMERALD, steve.openInventory.topInventory.getItem(45)?.type)

        server.run("cmd Steve /ec Alex")
        assertEquals("title: Cofre de Ender » Alex", server.run("inv Steve").first())
        assertEquals(Material.GOLD_INGOT, steve.openInventory.topInventory.getItem(9)?.type)
    }

    @Test
    fun `lo puesto en enderchest y lo sacado de invsee pasa al otro inventario al cerrar`() {
        // Shift-clicking raw slot 72, in Steve's own part of the view, moves the diamonds into the
        // ender chest menu. Closing writes them into his real ender chest and leaves his inventory
        // empty.
        server.run("give Steve DIAMOND 3", "cmd Steve /ec", "click Steve 72 shift", "close Steve")
        assertEquals(Material.DIAMOND, steve.enderChest.getItem(0)?.type)
        assertTrue(steve.inventory.contents.all { it == null })

        // The reverse way: shift-clicking menu slot 45 takes Alex's bread, and after the close it
        // is in Steve's inventory and gone from Alex's.
        server.run("give Alex BREAD 10", "cmd Steve /invsee Alex", "click Steve 45 shift", "close Steve")
        assertTrue(alex.inventory.contents.all { it == null })
        assertEquals(listOf(Material.BREAD), steve.inventory.contents.filterNotNull().map { it.type })

        // El relleno y la información de los menús no se pueden sacar
        server.run("cmd Steve /ec", "click Steve 4 shift", "click Steve 0", "close Steve")
        // Steve still holds only the bread, so the clicks on slots 4 and 0 took nothing out.
        assertEquals(listOf(Material.BREAD), steve.inventory.contents.filterNotNull().map { it.type })
    }

    @Test
    fun `las mesas de trabajo virtuales se abren`() {
        val stations = mapOf(
            "craft" to InventoryType.WORKBENCH, "anvil" to InventoryType.ANVIL, "grindstone" to InventoryType.GRINDSTONE,
            "stonecutter" to InventoryType.STONECUTTER, "loom" to InventoryType.LOOM,
            "cartography" to InventoryType.CARTOGRAPHY, "smithing" to InventoryType.SMITHING
        )
        for ((command, type) in stations) {
            server.run("cmd Steve /$command")
            assertEquals(type, steve.openInventory.type, command)
        }
    }

    @Test
    fun `killall, time y weather cambian el mundo`() {
        server.run("spawn ZOMBIE 5 64 5", "spawn COW 6 64 6")
        // Only the zombie counts as a monster, so 1 entity is removed and the cow is left.
        assertEquals(listOf("Se han eliminado 1 entidades de tipo 'monsters'."), said("cmd Steve /killall"))
        assertEquals(listOf("COW"), steve.world.entities.filterNot { it is org.bukkit.entity.Player }.map { it.type.name })

        assertEquals(listOf("Hora del mundo ajustada a 13000 ticks."), said("cmd Steve /time night"))
        assertEquals(13000L, steve.world.time)
        assertEquals(listOf("Clima cambiado a tormenta eléctrica."), said("cmd Steve /weather thunder"))
        assertTrue(steve.world.hasStorm() && steve.world.isThundering)
    }

    @Test
    fun `top, jump, near y suicide`() {
        // Steve starts below ground at y 30, and /top lifts him to the highest surface at 64.
        server.run("move Steve 0.5 30 0.5")
        assertEquals(listOf("¡Teletransportado a la superficie más alta!"), said("cmd Steve /top"))
        assertEquals(64.0, steve.location.y)

        server.run("place Steve 0 65 10 STONE")
        assertEquals(listOf("¡Teletransportado al bloque objetivo!"), said("cmd Steve /jump"))
        // The jump lands on the stone placed at 0 65 10: y 66 is one block above it, and x and z
        // are centred at .5 of the block.
        assertEquals(Triple(0.5, 66.0, 10.5), server.at("Steve"))

        // Alex stayed at 0.5 64 0.5, so from 0.5 66 10.5 the distance is the square root of 4 +
        // 100, about 10.2, shown as 10m.
        assertEquals(listOf("Jugadores cercanos (100m): Alex (10m)"), said("cmd Steve /near"))

        assertEquals(listOf("☠ Steve ha muerto."), said("cmd Steve /suicide"))
    }
}
