/*
 * Tests that /vanish hides a player from others, stops item pickup and mob targeting, and turns
 * off again. It also checks that a player who quits while vanished comes back visible. Targeting
 * is checked by firing a targeting event by hand and seeing whether a listener cancelled it.
 */
package org.bralevan.axocore.modules.vanish

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.EntityTargetLivingEntityEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** /vanish: oculto para los demás, sin recoger ítems y sin ser objetivo de los mobs. */
class VanishTest : ServerTest() {
    /**
     * Fires a closest-player targeting event from the mob to the named player. The player counts
     * as targetable if no listener cancelled it.
     */
    private fun targetable(mob: LivingEntity, name: String): Boolean {
        val event = EntityTargetLivingEntityEvent(mob, server.player(name), EntityTargetEvent.TargetReason.CLOSEST_PLAYER)
        Bukkit.getPluginManager().callEvent(event)
        return !event.isCancelled
    }

    @Test
    fun `vanish oculta al jugador, no recoge items ni es objetivo, y se desactiva`() {
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve", "join Alex", "move Alex 30 64 30", "spawn ZOMBIE 3 64 3")
        val steve = server.player("Steve")
        val alex = server.player("Alex")
        val zombie = steve.world.entities.first { it.type == EntityType.ZOMBIE } as LivingEntity

        assertTrue(server.said("Steve", "cmd Steve /vanish").single().endsWith("Modo Vanish ACTIVADO. Ahora eres invisible para los jugadores."))
        assertFalse(alex.canSee(steve))
        assertFalse(targetable(zombie, "Steve"))
        // One of the two diamonds is dropped. After 50 ticks slot 0 still holds one, so the
        // dropped diamond was not picked up while vanished.
        server.run("give Steve DIAMOND 2", "drop Steve", "tick 50")
        assertEquals(1, steve.inventory.getItem(0)?.amount)

        assertTrue(server.said("Steve", "cmd Steve /vanish").single().endsWith("Modo Vanish DESACTIVADO. Vuelves a ser visible."))
        assertTrue(alex.canSee(steve))
        assertTrue(targetable(zombie, "Steve"))
        // Two ticks after vanish ends are enough for the dropped diamond to be picked up, bringing
        // slot 0 back to 2.
        server.run("tick 2")
        assertEquals(Material.DIAMOND, steve.inventory.getItem(0)?.type)
        assertEquals(2, steve.inventory.getItem(0)?.amount)

        // Quien sale en vanish vuelve a entrar visible
        server.run("cmd Steve /vanish", "quit Steve", "join Steve")
        // Steve is looked up again after rejoining instead of reusing the earlier steve value.
        assertTrue(alex.canSee(server.player("Steve")))
    }
}
