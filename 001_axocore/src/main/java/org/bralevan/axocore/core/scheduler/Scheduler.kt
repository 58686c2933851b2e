package org.bralevan.axocore.core.scheduler

import org.bukkit.Bukkit
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

/**
 * Scheduler unificado del plugin sobre el scheduler del servidor.
 * Las tareas síncronas corren en el hilo principal; [runAt] usa el scheduler de la entidad.
 */
class Scheduler private constructor(private val plugin: Plugin) {

    /** Tarea programada que puede cancelarse. */
    fun interface Task {
        fun cancel()
    }

    fun runAsync(task: () -> Unit): Task {
        val bukkitTask = Bukkit.getScheduler().runTaskAsynchronously(plugin, Runnable { task() })
        return Task { bukkitTask.cancel() }
    }

    /** El retraso va en ticks (20 por segundo). */
    fun runLaterSync(delayTicks: Long, task: () -> Unit): Task {
        val bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, Runnable { task() }, delayTicks)
        return Task { bukkitTask.cancel() }
    }

    fun runRepeatingSync(delayTicks: Long, periodTicks: Long, task: () -> Unit): Task {
        val bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, Runnable { task() }, delayTicks, periodTicks)
        return Task { bukkitTask.cancel() }
    }

    /** Ejecuta la tarea en el hilo que gobierna a la entidad. */
    fun runAt(entity: Entity, task: () -> Unit): Task {
        val scheduled = entity.scheduler.run(plugin, { task() }, null)
        return Task { scheduled?.cancel() }
    }

    companion object {
        fun create(plugin: Plugin): Scheduler = Scheduler(plugin)
    }
}
