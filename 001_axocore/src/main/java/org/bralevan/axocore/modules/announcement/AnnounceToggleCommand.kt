package org.bralevan.axocore.modules.announcement

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

class AnnounceToggleCommand(
    private val userService: UserService,
) : BaseCommand(
    name = "announcetoggle",
    permission = "axocore.utility.announcetoggle",
    description = "Activa o desactiva los anuncios automáticos",
    usage = "/announcetoggle [jugador]",
    permissionDefault = PermissionDefault.TRUE,
) {
    /** Con un nombre cambia los anuncios de ese jugador (requiere `axocore.utility.announcetoggle.others`). */
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        if (targetName == null) {
            context.requirePlayer { player -> toggle(context, player) }
            return
        }
        if (!context.sender.hasPermission("axocore.utility.announcetoggle.others")) {
            context.sendLang("command.no-permission")
            return
        }
        val target = Bukkit.getPlayer(targetName)
        if (target == null) {
            context.sendLang("command.player-not-found", Placeholder.unparsed("target", targetName))
            return
        }
        toggle(context, target)
    }

    private fun toggle(context: CommandContext, target: Player) {
        val profile = userService.getProfile(target)
        profile.announcementsEnabled = !profile.announcementsEnabled
        userService.saveProfile(profile, true)
        val state = if (profile.announcementsEnabled) "on" else "off"
        context.sendLangTo(target, "announcement.toggle-$state")
        if (target != context.player) {
            context.sendLang("announcement.toggle-others-$state", Placeholder.unparsed("target", target.name))
        }
    }
}
