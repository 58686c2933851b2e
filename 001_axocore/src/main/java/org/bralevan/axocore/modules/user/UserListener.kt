/*
 * Connects player lifecycle and damage events to UserService. On join it asks the service for the
 * player's profile and, in the callback, applies the stored speeds, nickname and flight. On quit
 * it unloads the profile. While a profile is held, damage to that player is cancelled if godMode
 * is set.
 */
package org.bralevan.axocore.modules.user

import org.bralevan.axocore.core.text.asComponent
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class UserListener(private val userService: UserService) : Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        userService.loadProfile(player.uniqueId, player.name) { profile ->
            // Apply the stored speeds and flight mode
            player.walkSpeed = (profile.walkSpeed * 0.2f).coerceIn(0f, 1f)
            player.flySpeed = (profile.flySpeed * 0.1f).coerceIn(0f, 1f)
            profile.nickname?.let { player.displayName(it.asComponent()) }
            if (profile.flyMode) {
                // allowFlight must be set first, since Bukkit refuses isFlying = true while flight
                // is disallowed.
                player.allowFlight = true
                player.isFlying = true
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        userService.unloadProfile(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        // Before the profile loads or after it unloads there is no profile, so damage goes
        // through.
        val profile = userService.getProfile(player.uniqueId) ?: return
        if (profile.godMode) {
            event.isCancelled = true
        }
    }
}
