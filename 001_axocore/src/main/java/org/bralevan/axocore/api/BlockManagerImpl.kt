/*
 * Keeps player blocks in two places: the ignoredUsers set of a loaded profile and the
 * axocore_blocks table. Block and unblock update the loaded profile first, hand the SQL to
 * storage.executeAsync, then fire a Bukkit event. Reads use the loaded profile when there is one
 * and otherwise query the database on the calling thread.
 */
package org.bralevan.axocore.api

import java.util.UUID

import org.bralevan.axocore.api.event.block.PlayerBlockEvent
import org.bralevan.axocore.api.event.block.PlayerUnblockEvent
import org.bralevan.axocore.api.manager.BlockManager
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit

/**
 * Bloqueos entre jugadores sobre la tabla `axocore_blocks`.
 * Los perfiles cargados (`UserProfile.ignoredUsers`) se mantienen al día; para jugadores sin
 * perfil cargado se consulta la base de datos.
 */
class BlockManagerImpl(private val userService: UserService) : BlockManager {

    /**
     * Directional: it asks whether actor has blocked target, not the reverse.
     */
    override fun isBlocked(actor: UUID, target: UUID): Boolean = target in getBlocked(actor)

    override fun getBlocked(player: UUID): Set<UUID> {
        // toSet returns a copy, so callers cannot change the profile's live set.
        userService.getProfile(player)?.let { return it.ignoredUsers.toSet() }
        // `use` closes the connection even if readBlocked throws.
        return userService.storage.getConnection().use { conn -> userService.readBlocked(conn, player) }
    }

    override fun block(actor: UUID, target: UUID) {
        // If the actor has no loaded profile, only the database row changes.
        userService.getProfile(actor)?.ignoredUsers?.add(target)
        // REPLACE INTO replaces a row that conflicts on a unique key instead of failing on the
        // duplicate.
        userService.storage.executeAsync { conn ->
            conn.prepareStatement("REPLACE INTO axocore_blocks (uuid, blocked_uuid, created_at) VALUES (?, ?, ?)").use { ps ->
                ps.setString(1, actor.toString())
                ps.setString(2, target.toString())
                // created_at is stored in epoch milliseconds.
                ps.setLong(3, System.currentTimeMillis())
                ps.executeUpdate()
            }
        }
        // The event's result is never checked, so listeners cannot stop the block.
        Bukkit.getPluginManager().callEvent(PlayerBlockEvent(actor, target))
    }

    override fun unblock(actor: UUID, target: UUID) {
        // Removing an absent target is a no-op here, and the DELETE then matches zero rows.
        userService.getProfile(actor)?.ignoredUsers?.remove(target)
        userService.storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axocore_blocks WHERE uuid = ? AND blocked_uuid = ?").use { ps ->
                ps.setString(1, actor.toString())
                ps.setString(2, target.toString())
                ps.executeUpdate()
            }
        }
        // Fired even when the pair was never blocked.
        Bukkit.getPluginManager().callEvent(PlayerUnblockEvent(actor, target))
    }
}
