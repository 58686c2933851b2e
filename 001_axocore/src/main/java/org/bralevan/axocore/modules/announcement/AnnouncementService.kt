package org.bralevan.axocore.modules.announcement

import java.io.File
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.AxoCore
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.configuration.file.FileConfiguration

/**
 * Anuncios de `modulos/broadcasts.yml`: cada `interval` segundos se envía el siguiente anuncio
 * activo, en el orden del archivo, a los jugadores que no los desactivaron con /announcetoggle.
 */
class AnnouncementService(
    private val scheduler: Scheduler,
    private val configManager: ConfigManager,
    private val userService: UserService
) {
    private var task: Scheduler.Task? = null
    private var next = 0

    private val config: FileConfiguration get() = configManager.get(FILE)

    fun initialize() {
        val ticks = config.getLong("interval", 300L) * 20L
        if (ticks <= 0) return
        task = scheduler.runRepeatingSync(ticks, ticks) {
            val active = keys().filter { config.getBoolean("broadcasts.$it.enabled", true) }
            if (active.isNotEmpty()) broadcast(active[next++ % active.size])
        }
    }

    fun shutdown() {
        task?.cancel()
    }

    fun keys(): List<String> = config.getConfigurationSection("broadcasts")?.getKeys(false)?.toList() ?: emptyList()

    fun exists(key: String): Boolean = config.isConfigurationSection("broadcasts.$key")

    /** `<args>` son los argumentos de /announcement trigger (`<prefix>` lo resuelve Text). */
    fun broadcast(key: String, args: String = "") {
        val lines = config.getStringList("broadcasts.$key.lines")
        val arguments = Placeholder.unparsed("args", args)
        Bukkit.getOnlinePlayers()
            .filter { userService.getProfile(it).announcementsEnabled }
            .forEach { player -> lines.forEach { player.sendMsg(it, arguments) } }
    }

    /** Activa o desactiva el anuncio y lo guarda en el archivo. */
    fun setEnabled(key: String, enabled: Boolean) {
        val file = config
        file.set("broadcasts.$key.enabled", enabled)
        file.save(File(AxoCore.instance.dataFolder, FILE))
    }

    private companion object {
        const val FILE = "modulos/broadcasts.yml"
    }
}
