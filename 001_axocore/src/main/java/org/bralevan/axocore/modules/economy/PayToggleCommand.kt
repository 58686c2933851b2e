/*
 * Flips UserProfile.payEnabled and saves the profile asynchronously, either for the sender or,
 * with the others permission, for any cached player. Each branch reports the new state. The
 * affected player hears it if online, and a different sender receives a separate confirmation
 * naming the target.
 */
package org.bralevan.axocore.modules.economy

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

/**
 * /paytoggle [jugador] — Activa o desactiva la recepción de pagos (`UserProfile.payEnabled`).
 * Para otro jugador hace falta `axocore.economy.paytoggle.others`.
 */
class PayToggleCommand(private val userService: UserService) : BaseCommand(
    name = "paytoggle",
    permission = "axocore.economy.paytoggle",
    description = "Activa o desactiva la recepción de pagos",
    usage = "/paytoggle [jugador]",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        if (targetName == null) {
            context.requirePlayer { player ->
                val profile = userService.getProfile(player)
                // This branch reads the profile with getProfile on the online sender; the others
                // branch below uses getOrLoadProfile so offline targets load too.
                profile.payEnabled = !profile.payEnabled
                userService.saveProfile(profile, true)
                context.sendLang(if (profile.payEnabled) "economy.paytoggle.enabled" else "economy.paytoggle.disabled")
            }
            return
        }
        if (!context.sender.hasPermission("axocore.economy.paytoggle.others")) {
            context.sendLang("command.no-permission")
            return
        }
        val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: run {
            context.sendLang("economy.unknown-player", Placeholder.unparsed("target", targetName))
            return
        }
        val profile = userService.getOrLoadProfile(target.uniqueId)
        profile.payEnabled = !profile.payEnabled
        userService.saveProfile(profile, true)
        target.player?.let { context.sendLangTo(it, if (profile.payEnabled) "economy.paytoggle.enabled" else "economy.paytoggle.disabled") }
        // context.player is null for console senders, so they always get the -other message. A
        // player targeting themselves gets only the line above.
        if (target.uniqueId != context.player?.uniqueId) {
            // The name shown comes from the profile rather than from the typed argument.
            context.sendLang(
                if (profile.payEnabled) "economy.paytoggle.enabled-other" else "economy.paytoggle.disabled-other",
                Placeholder.unparsed("target", profile.name)
            )
        }
    }
}
