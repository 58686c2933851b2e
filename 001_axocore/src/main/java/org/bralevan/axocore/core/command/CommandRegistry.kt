package org.bralevan.axocore.core.command

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.AxoCore
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.permissions.Permission

/**
 * Registra los [BaseCommand] de AxoCore en el CommandMap del servidor.
 * Comprueba permisos y cooldowns, construye el [CommandContext] y captura los errores.
 */
class CommandRegistry(
    private val plugin: AxoCore,
    val languageManager: LanguageManager,
    private val cooldownHandler: CooldownHandler
) {

    fun register(command: BaseCommand) {
        // El nodo se crea solo si PermissionRegistry no lo declaró, porque addPermission falla
        // con nombres repetidos.
        val pluginManager = Bukkit.getPluginManager()
        if (pluginManager.getPermission(command.permission) == null) {
            pluginManager.addPermission(Permission(command.permission, command.description, command.permissionDefault))
        }

        val bukkitCommand = RegisteredCommand(command)
        val commandMap = Bukkit.getCommandMap()
        val prefix = plugin.name.lowercase()
        commandMap.register(prefix, bukkitCommand)
        // Las etiquetas se escriben directamente en knownCommands, así los comandos vanilla o de
        // otros plugins con el mismo nombre (tp, time, weather, gamemode) quedan reemplazados.
        val knownCommands = commandMap.knownCommands
        for (label in listOf(command.name) + command.aliases) {
            val lower = label.lowercase()
            knownCommands[lower] = bukkitCommand
            knownCommands["$prefix:$lower"] = bukkitCommand
        }
    }

    private fun execute(command: BaseCommand, sender: CommandSender, label: String, args: Array<out String>) {
        val context = CommandContext(sender, label, args.toList(), languageManager)
        if (!sender.hasPermission(command.permission)) {
            context.sendLang("command.no-permission")
            return
        }
        val player = sender as? Player
        if (player != null && cooldownHandler.isOnCooldown(player, command.name)) {
            context.sendLang(
                "command.cooldown",
                Placeholder.parsed("time", cooldownHandler.getRemainingSeconds(player, command.name).toString())
            )
            return
        }
        try {
            command.execute(context)
            if (player != null) {
                cooldownHandler.setCooldown(player, command.name, cooldownSeconds(command.name))
            }
        } catch (e: Exception) {
            context.sendLang("command.error")
            plugin.logger.severe("Error al ejecutar /${command.name}: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Segundos de cooldown que `modulos/cooldowns.yml` da al comando (0 si no tiene). El archivo sale
     * de la caché de ConfigManager, que /axocore reload vacía.
     */
    private fun cooldownSeconds(name: String): Long {
        val cooldowns = plugin.bootstrap!!.services.get<ConfigManager>().get("modulos/cooldowns.yml")
        return cooldowns.getLong("cooldowns.${name.lowercase()}", 0L)
    }

    private inner class RegisteredCommand(private val command: BaseCommand) :
        Command(command.name, command.description, command.usage, command.aliases) {

        init {
            permission = command.permission
        }

        override fun execute(sender: CommandSender, commandLabel: String, args: Array<out String>): Boolean {
            execute(command, sender, commandLabel, args)
            return true
        }

        override fun tabComplete(sender: CommandSender, alias: String, args: Array<out String>): List<String> {
            if (!sender.hasPermission(command.permission)) return emptyList()
            return try {
                command.tabComplete(CommandContext(sender, alias, args.toList(), languageManager))
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
}
