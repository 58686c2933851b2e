/*
 * Keeps the set of vanished player UUIDs and applies it through Bukkit's per-viewer hidePlayer and
 * showPlayer calls. setVanished hides a player from online viewers that lack
 * axocore.admin.vanish.see. onPlayerJoin hides players who are already vanished from a newcomer
 * without that permission. onPlayerQuit drops the player from the set and reveals them again.
 */
package org.bralevan.axocore.modules.vanish

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.sendAction
import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

class VanishService(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
) {
    /**
     * A concurrent key set, so the repeating task and the event handlers can iterate it while
     * entries are added or removed without a ConcurrentModificationException.
     */
    private val vanished = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Returns the live set itself, typed as read-only, so readers see later changes.
     */
    val vanishedPlayers: Set<UUID> get() = vanished

    fun initialize() {
        // Reminds every online vanished player of their state on the action bar every 40 ticks
        scheduler.runRepeatingSync(40L, 40L) {
            vanished.forEach { uuid ->
                val player = Bukkit.getPlayer(uuid) ?: return@forEach
                player.sendAction(
                    "<gray>[<#5EEAD4><bold>VANISH ACTIVO</bold></#5EEAD4>] <dark_gray>- Eres invisible</dark_gray></gray>"
                )
            }
        }
    }

    fun isVanished(player: Player): Boolean = vanished.contains(player.uniqueId)

    fun isVanished(uuid: UUID): Boolean = vanished.contains(uuid)

    fun toggleVanish(player: Player) {
        val willVanish = !isVanished(player)
        setVanished(player, willVanish)
    }

    fun setVanished(player: Player, vanish: Boolean) {
        if (vanish) {
            vanished.add(player.uniqueId)
            // Calling this with true for a player who is already vanished repeats the hide calls
            // and the message.
            Bukkit.getOnlinePlayers().forEach { other ->
                if (other.uniqueId != player.uniqueId) {
                    if (!other.hasPermission("axocore.admin.vanish.see")) {
                        other.hidePlayer(plugin, player)
                    }
                }
            }
            player.sendMsg("<prefix><#86EFAC>Modo Vanish <bold>ACTIVADO</bold>. Ahora eres invisible para los jugadores.</#86EFAC>")
        } else {
            vanished.remove(player.uniqueId)
            showToAll(player)
            player.sendMsg("<prefix><#F87171>Modo Vanish <bold>DESACTIVADO</bold>. Vuelves a ser visible.</#F87171>")
        }
    }

    fun onPlayerJoin(joining: Player) {
        // Viewers with the see permission skip this step, so they keep seeing vanished players.
        if (!joining.hasPermission("axocore.admin.vanish.see")) {
            vanished.forEach { uuid ->
                val vanishedPlayer = Bukkit.getPlayer(uuid) ?: return@forEach
                joining.hidePlayer(plugin, vanishedPlayer)
            }
        }
    }

    /** Al salir se le muestra de nuevo a todos, así quien vuelve a entrar es visible. */
    fun onPlayerQuit(player: Player) {
        // remove returns true only if the player was in the set, so players who quit without being
        // vanished cause no show calls.
        if (vanished.remove(player.uniqueId)) showToAll(player)
    }

    private fun showToAll(player: Player) {
        Bukkit.getOnlinePlayers().forEach { other ->
            if (other.uniqueId != player.uniqueId) {
                other.showPlayer(plugin, player)
            }
        }
    }
}
