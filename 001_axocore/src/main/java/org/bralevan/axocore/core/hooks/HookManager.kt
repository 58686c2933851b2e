/*
 * Detects which optional plugins are installed and enabled, and records each as a flag that
 * outside code can only read. The PlaceholderAPI and LuckPerms flags guard calls into those
 * libraries. initialize must run before the helpers are used, because every flag starts false and
 * the helpers return their fallback until then.
 */
package org.bralevan.axocore.core.hooks

import me.clip.placeholderapi.PlaceholderAPI
import net.luckperms.api.LuckPermsProvider
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

class HookManager(private val plugin: Plugin) {

    var isVault: Boolean = false
        private set
    var isLuckPerms: Boolean = false
        private set
    var isPlaceholderAPI: Boolean = false
        private set
    var isWorldGuard: Boolean = false
        private set
    var isNexo: Boolean = false
        private set
    var isItemsAdder: Boolean = false
        private set

    /**
     * Each plugin is checked once here. A plugin enabled later is not seen unless this method runs
     * again.
     */
    fun initialize() {
        isVault = isPluginEnabled("Vault")
        isLuckPerms = isPluginEnabled("LuckPerms")
        isPlaceholderAPI = isPluginEnabled("PlaceholderAPI")
        isWorldGuard = isPluginEnabled("WorldGuard")
        isNexo = isPluginEnabled("Nexo")
        isItemsAdder = isPluginEnabled("ItemsAdder")

        plugin.logger.info(
            "Integraciones detectadas -> Vault: $isVault, LuckPerms: $isLuckPerms, " +
            "PAPI: $isPlaceholderAPI, WorldGuard: $isWorldGuard, Nexo: $isNexo, ItemsAdder: $isItemsAdder"
        )
    }

    private fun isPluginEnabled(name: String): Boolean {
        val target = Bukkit.getPluginManager().getPlugin(name)
        // A plugin that is present but disabled counts as absent.
        return target != null && target.isEnabled
    }

    fun setPlaceholders(player: Player?, text: String): String {
        // Any failure inside PlaceholderAPI returns the text unchanged.
        if (!isPlaceholderAPI || player == null) return text
        return try {
            PlaceholderAPI.setPlaceholders(player, text)
        } catch (_: Exception) {
            text
        }
    }

    fun getPrimaryGroup(player: Player): String? {
        if (!isLuckPerms) return null
        return try {
            val lp = LuckPermsProvider.get()
            // Uses the user already loaded in LuckPerms, otherwise asks the player adapter. Any
            // exception gives null.
            val user = lp.userManager.getUser(player.uniqueId)
                ?: lp.getPlayerAdapter(Player::class.java).getUser(player)
            user.primaryGroup
        } catch (_: Exception) {
            null
        }
    }
}
