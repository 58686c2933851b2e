/*
 * Answers PlaceholderAPI requests under the axocore identifier by reading the requesting player's
 * profile, homes and balance from AxoCoreAPI, plus the global warp count. Each value is turned
 * into text.
 */
package org.bralevan.axocore.core.hooks

import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bralevan.axocore.api.AxoCoreAPI
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.Plugin
import java.util.Locale

class AxoCorePapiExpansion(
    private val plugin: Plugin,
    private val api: AxoCoreAPI
) : PlaceholderExpansion() {

    override fun getIdentifier(): String = "axocore"
    override fun getAuthor(): String = "Sample Team"
    override fun getVersion(): String = plugin.pluginMeta.version
    /**
     * Returning true asks PlaceholderAPI to keep this expansion registered across its reloads.
     */
    override fun persist(): Boolean = true
    override fun canRegister(): Boolean = true

    override fun onRequest(player: OfflinePlayer?, params: String): String? {
        // Without a player, every key resolves to an empty string rather than null.
        if (player == null) return ""
        val uuid = player.uniqueId
        val userProfile = api.getUserProfile(uuid)

        // Keys match case-insensitively. A missing profile falls back to defaults: true for most
        // toggles, false for social spy, fly and god, and 1.0 for the speeds. A balance of 1234.5
        // formats as 1,234.50. Unknown keys return null, so PlaceholderAPI leaves the placeholder
        // as written.
        return when (params.lowercase()) {
            // Chat and social toggles
            "toggle_chat" -> (userProfile?.chatEnabled ?: true).toString()
            "toggle_pm" -> (userProfile?.pmEnabled ?: true).toString()
            "toggle_socialspy" -> (userProfile?.socialSpyEnabled ?: false).toString()
            "toggle_mentions" -> (userProfile?.mentionsEnabled ?: true).toString()
            "toggle_pay" -> (userProfile?.payEnabled ?: true).toString()
            "toggle_teleport" -> (userProfile?.teleportEnabled ?: true).toString()
            "toggle_announcements" -> (userProfile?.announcementsEnabled ?: true).toString()

            // Modes and Miscellaneous (Exposes profile values)
            "is_fly" -> (userProfile?.flyMode ?: false).toString()
            "is_god" -> (userProfile?.godMode ?: false).toString()
            "fly_speed" -> (userProfile?.flySpeed ?: 1.0f).toString()
            "walk_speed" -> (userProfile?.walkSpeed ?: 1.0f).toString()

            // Structural stats
            "warps_count" -> api.warps.size.toString()
            "homes_count" -> api.getHomes(uuid).size.toString()

            // Names and balance
            "nickname", "displayname" -> userProfile?.nickname ?: player.name ?: ""
            "balance" -> api.getBalance(uuid).toString()
            "balance_formatted" -> String.format(Locale.US, "%,.2f", api.getBalance(uuid))
            else -> null
        }
    }
}
