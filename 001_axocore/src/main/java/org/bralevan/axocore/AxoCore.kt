package org.bralevan.axocore

import java.nio.file.Files

import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.plugin.java.JavaPlugin

/**
 * Punto de entrada principal del plugin AxoCore.
 * Gestiona el ciclo de vida del plugin (activación y desactivación)
 * e instancia el contenedor central de dependencias que registra todos los sistemas.
 */
class AxoCore : JavaPlugin() {
    /**
     * Set in onLoad, so reading it before the plugin's load phase throws an uninitialized-property
     * exception.
     */
    companion object {
        /** Instancia global de AxoCore para su fácil acceso estático. */
        lateinit var instance: AxoCore
            private set
    }

    /** Contenedor central de dependencias del plugin. */
    var bootstrap: CoreBootstrap? = null
        /**
         * Assigned before enable() runs, so if enable() throws, onDisable still tears down what
         * had started.
         */
        private set

    override fun onLoad() {
        // La instancia global queda disponible desde la fase de carga
        instance = this
    }

    override fun onEnable() {
        // Crear carpeta de datos si no existe
        if (!dataFolder.exists()) {
            Files.createDirectories(dataFolder.toPath())
        }

        // Banner de inicio del plugin con estilo MiniMessage degradado
        val header = """
            <gradient:#FF5555:#FFAA00><b>AxoCore</b></gradient> <gray>v${pluginMeta.version}</gray>
            <gray>Plugin modular activado correctamente para ${server.name}.</gray>
        """.trimIndent()
        server.consoleSender.sendMsg(header)

        // Iniciar el contenedor de bootstrapping del core (guardado antes de enable(), así
        // onDisable cierra lo que ya arrancó si algo falla)
        CoreBootstrap(this).also { bootstrap = it }.enable()
    }

    /**
     * The safe call covers an onEnable that failed or never ran.
     */
    override fun onDisable() {
        // Apagar todos los módulos primero, cerrar conexiones de base de datos al final
        bootstrap?.disable()

        server.consoleSender.sendMsg("<red>[AxoCore] Plugin desactivado correctamente.</red>")
    }
}
