/*
 * Handles the admin command, which can reload configuration and languages, print the version, list
 * modules with their state, or import legacy data. execute picks a branch from the lower-cased
 * first argument and sends the import branch to migrate. migrate reads a subaction and an optional
 * path, then does the import on a scheduler async task. After the import, TeleportService is
 * re-initialized before the report is sent. tabComplete suggests the first two arguments by
 * prefix.
 */
package org.bralevan.axocore.modules.system

import java.io.File
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.migration.LegacyAxoCoreMigrator
import org.bralevan.axocore.core.module.ModuleManager
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bukkit.plugin.Plugin

class AxoCoreCommand(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val languageManager: LanguageManager,
    private val moduleManager: ModuleManager,
    private val storage: StorageService,
    private val teleportService: TeleportService,
    private val scheduler: Scheduler
) : BaseCommand(
    name = "axocore",
    permission = "axocore.admin.command",
    aliases = listOf("core"),
    usage = "Comando principal de administración de AxoCore"
) {
    override fun execute(context: CommandContext) {
        // Lower-casing makes subcommands case-insensitive. A missing first argument becomes null,
        // which the next check answers with the usage line.
        val sub = context.getArgOrNull(0)?.lowercase()
        
        if (sub == null) {
            context.send("<yellow>Uso: /axocore <reload|modules|version|migrate legacy [ruta]></yellow>")
            return
        }

        when (sub) {
            "reload" -> {
                // Configs are reloaded first, and then the language files are re-initialized. Both
                // run on the calling thread before the confirmation is sent.
                configManager.reloadAll()
                languageManager.initialize()
                context.send("<green>¡Configuraciones e idiomas de AxoCore recargados con éxito!</green>")
            }
            "ver", "version" -> {
                // The version is read from the plugin metadata at runtime.
                context.send("<gradient:#FF5555:#FFAA00><b>AxoCore</b></gradient> <gray>v${plugin.pluginMeta.version}</gray>")
                context.send("<gray>Desarrollado con arquitectura moderna y soporte Folia/Paper.</gray>")
            }
            "modules", "modulos" -> {
                context.send("<gradient:#FF5555:#FFAA00><b>Módulos de AxoCore:</b></gradient>")
                // Lists every module the manager returns, disabled ones included, and marks each
                // with its isEnabled flag.
                moduleManager.getAllModules().forEach { mod ->
                    val status = if (mod.isEnabled) "<green>✔ Activo</green>" else "<red>✘ Inactivo</red>"
                    context.send(" <dark_gray>•</dark_gray> <gold>${mod.name}</gold> <gray>(${mod.id}):</gray> $status")
                }
            }
            "migrar", "migrate" -> {
                migrate(context)
            }
            else -> {
                // An unknown subcommand gets the same usage text as a missing one.
                context.send("<yellow>Uso: /axocore <reload|modules|version|migrate legacy [ruta]></yellow>")
            }
        }
    }

    /**
     * Expects arguments shaped like "migrate legacy [path]". If the second argument is not
     * "legacy" in any case, usage and an example are printed and nothing is scheduled.
     */
    private fun migrate(context: CommandContext) {
        val subAction = context.getArgOrNull(1)?.lowercase()
        if (subAction != "legacy") {
            context.send("<yellow>Uso: /axocore migrate legacy [ruta/archivo]</yellow>")
            context.send("<gray>Ejemplo: /axocore migrate legacy C:\\Users\\Usuario\\OneDrive\\Documentos\\AxoCore</gray>")
            return
        }

        // Arguments after index 1 are joined with single spaces, so a path split at spaces is
        // rebuilt. For example, args [migrate, legacy, D:\My, Data] give "D:\My Data".
        val customPath = if (context.args.size > 2) {
            context.args.drop(2).joinToString(" ")
        } else {
            null
        }

        // This notice goes out before the task is scheduled. The results arrive later, from the
        // async task.
        context.send("<yellow>Iniciando proceso de migración de AxoCore Legacy de forma asíncrona...</yellow>")
        
        scheduler.runAsync {
            try {
                // With a path, the external file or folder is imported and progress is logged
                // through the plugin logger. Without one, migrateLocal reads from the plugin
                // itself.
                val report = if (customPath != null) {
                    val targetFileOrFolder = File(customPath)
                    LegacyAxoCoreMigrator.migrateFromExternal(targetFileOrFolder, storage, plugin.logger)
                } else {
                    LegacyAxoCoreMigrator.migrateLocal(storage, plugin)
                }
                
                // Reinicializar TeleportService tras la migración
                teleportService.initialize()
                
                // The report is printed only after both the import and the teleport
                // re-initialization return. If either throws, the catch below runs instead and no
                // counts appear.
                context.send("<gradient:#5EEAD4:#3B82F6><bold>Resultados de la Migración Legacy</bold></gradient>")
                context.send(" <dark_gray>•</dark_gray> <gray>Jugadores migrados:</gray> <green>${report.players}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Casas (Homes):</gray> <green>${report.homes}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Warps:</gray> <green>${report.warps}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Kits reclamados:</gray> <green>${report.kitsClaimed}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Sanciones (Bans/Mutes):</gray> <green>${report.punishments}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Cárceles:</gray> <green>${report.jails}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Jugadores en cárcel:</gray> <green>${report.jailedPlayers}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Bloqueos (/ignore):</gray> <green>${report.blocks}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Cooldowns:</gray> <green>${report.cooldowns}</green>")
                context.send(" <dark_gray>•</dark_gray> <gray>Spawn:</gray> ${if (report.spawn) "<green>✔ Actualizado</green>" else "<gray>Sin cambios</gray>"}")
                context.send(" <dark_gray>•</dark_gray> <gray>Total registros importados:</gray> <gold><bold>${report.totalRecords}</bold></gold>")

                // Warnings collected by the migrator are listed one per line after the counts.
                // They do not stop the report.
                if (report.errors.isNotEmpty()) {
                    context.send("<red>Advertencias encontradas durante la migración:</red>")
                    report.errors.forEach { err ->
                        context.send(" <dark_red>•</dark_red> <gray>$err</gray>")
                    }
                }
            } catch (e: Exception) {
                // Any exception from the import or re-initialization is sent to the sender and
                // logged as severe. A null message prints as "null".
                context.send("<red>Error ejecutando la migración: ${e.message}</red>")
                plugin.logger.severe("Error en migración legacy: ${e.message}")
            }
        }
    }

    /**
     * Only the English names are suggested. execute also accepts ver, modulos and migrar, but they
     * are never offered.
     */
    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val query = context.args[0].lowercase()
            return listOf("reload", "modules", "version", "migrate").filter { it.startsWith(query) }
        }
        // The second argument is completed only after "migrate", in any case. After "migrar"
        // nothing is suggested.
        if (context.args.size == 2 && context.args[0].equals("migrate", ignoreCase = true)) {
            val query = context.args[1].lowercase()
            return listOf("legacy").filter { it.startsWith(query) }
        }
        return emptyList()
    }
}
