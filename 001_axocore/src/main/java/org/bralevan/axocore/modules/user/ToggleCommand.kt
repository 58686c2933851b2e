/*
 * Flips one Boolean profile field reached through a property reference, so each toggle command is
 * the same class with a different setting. The change goes through UserService's cached profile
 * and is saved asynchronously. The reply key is built from the messages prefix and the resulting
 * state.
 */
package org.bralevan.axocore.modules.user

import kotlin.reflect.KMutableProperty1

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * Alterna un ajuste del perfil (`/msgtoggle`, `/mentiontoggle`, `/chattoggle`, `/socialspy`,
 * `/announcetoggle`): el propio o, con `<permiso>.others`, el de otro jugador. Los textos salen de
 * `<messages>.enabled|disabled` (por defecto `chat.<comando>`).
 */
class ToggleCommand(
    name: String,
    permission: String,
    description: String,
    private val userService: UserService,
    private val setting: KMutableProperty1<UserProfile, Boolean>,
    aliases: List<String> = emptyList(),
    permissionDefault: PermissionDefault = PermissionDefault.TRUE,
    private val messages: String = "chat.$name"
) : BaseCommand(
    name = name,
    permission = permission,
    description = description,
    usage = "/$name [jugador]",
    aliases = aliases,
    permissionDefault = permissionDefault
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        if (targetName == null) {
            // With no name the sender must be a player, and requirePlayer handles any other
            // sender.
            context.requirePlayer { toggle(context, it) }
            return
        }
        // The .others permission is checked whenever a name is given, so a player naming
        // themselves still needs it.
        if (!context.sender.hasPermission("$permission.others")) {
            context.sendLang("command.no-permission")
            return
        }
        val target = Bukkit.getPlayer(targetName) ?: run {
            context.sendLang("command.player-not-found", Placeholder.unparsed("target", targetName))
            return
        }
        toggle(context, target)
    }

    private fun toggle(context: CommandContext, target: Player) {
        // If the profile is not cached yet, getProfile loads it synchronously from storage.
        val profile = userService.getProfile(target)
        // For example, pmEnabled true becomes false, and state then reads disabled.
        val enabled = !setting.get(profile)
        setting.set(profile, enabled)
        // Saved off the main thread, while the cached profile already holds the new value.
        userService.saveProfile(profile, async = true)

        val state = if (enabled) "enabled" else "disabled"
        context.sendLangTo(target, "$messages.$state")
        // A sender toggling someone else also gets the -other variant, for example
        // chat.msgtoggle.enabled-other.
        if (target != context.player) {
            context.sendLang("$messages.$state-other", Placeholder.unparsed("target", target.name))
        }
    }
}
