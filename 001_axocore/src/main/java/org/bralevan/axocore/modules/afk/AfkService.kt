package org.bralevan.axocore.modules.afk

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Estado AFK de los jugadores conectados.
 * Una tarea cada segundo cuenta los segundos sin actividad de cada jugador y marca AFK a quien
 * llega a [idleSeconds] (0 la desactiva).
 */
class AfkService(
    private val scheduler: Scheduler,
    private val languageManager: LanguageManager,
    private val idleSeconds: Long
) {
    private val afk = ConcurrentHashMap.newKeySet<UUID>()
    private val idle = ConcurrentHashMap<UUID, Long>()
    private var task: Scheduler.Task? = null

    fun initialize() {
        if (idleSeconds <= 0) return
        task = scheduler.runRepeatingSync(20L, 20L) {
            Bukkit.getOnlinePlayers().forEach { player ->
                val seconds = idle.merge(player.uniqueId, 1L) { a, b -> a + b }!!
                if (seconds >= idleSeconds && !isAfk(player)) setAfk(player, true)
            }
        }
    }

    fun shutdown() {
        task?.cancel()
        afk.clear()
        idle.clear()
    }

    fun isAfk(player: Player): Boolean = afk.contains(player.uniqueId)

    fun toggle(player: Player) = setAfk(player, !isAfk(player))

    /** Moverse, escribir o usar un comando: reinicia el contador y saca al jugador del AFK. */
    fun onActivity(player: Player) {
        idle.remove(player.uniqueId)
        if (isAfk(player)) setAfk(player, false)
    }

    /** Cambia el estado, avisa al jugador y a quienes tienen `axocore.utility.afk.notify`. */
    fun setAfk(player: Player, value: Boolean) {
        if (value) afk.add(player.uniqueId) else afk.remove(player.uniqueId)
        idle.remove(player.uniqueId)
        languageManager.send(player, if (value) "afk.now-afk" else "afk.no-longer-afk")
        val name = Placeholder.unparsed("player", player.name)
        Bukkit.getOnlinePlayers()
            .filter { it.uniqueId != player.uniqueId && it.hasPermission("axocore.utility.afk.notify") }
            .forEach { languageManager.send(it, if (value) "afk.notify-afk" else "afk.notify-back", name) }
    }

    fun onQuit(player: Player) {
        afk.remove(player.uniqueId)
        idle.remove(player.uniqueId)
    }
}
