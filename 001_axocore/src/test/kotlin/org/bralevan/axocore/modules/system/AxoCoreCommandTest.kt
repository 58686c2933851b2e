/*
 * Exercises the /axocore admin command: reloading settings and language, listing modules with
 * their state, and the usage and permission replies. Before each test, config.yml is copied from
 * the built resources with trade turned off, and an operator named Steve joins, so every test
 * starts from that state.
 */
package org.bralevan.axocore.modules.system

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** /axocore reload y modules en el servidor stand-in; el módulo trade viene desactivado en config.yml. */
class AxoCoreCommandTest : ServerTest() {
    /**
     * This is a getter, so the path is rebuilt from dir on each use.
     */
    private val config get() = File(dir, "plugins/AxoCore/config.yml")

    @BeforeEach
    fun start() {
        config.parentFile.mkdirs()
        // The file is read from target/classes, so the resources must be built first. It is
        // written before start because the plugin reads it on startup.
        config.writeText(File("target/classes/config.yml").readText().replace("trade: true", "trade: false"))
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve")
    }

    @Test
    fun `reload vuelve a leer config e idioma`() {
        assertEquals(listOf("AxoCore » Tu saldo: $0.00"), server.said("Steve", "cmd Steve /balance"))
        // Only the file on disk changes here, so /balance stays in Spanish until the reload below
        // makes the plugin read the file again.
        config.writeText(config.readText().replace("language: es_ES", "language: en_US"))
        assertEquals(listOf("¡Configuraciones e idiomas de AxoCore recargados con éxito!"), server.said("Steve", "cmd Steve /axocore reload"))
        assertEquals(listOf("AxoCore » Your balance: $0.00"), server.said("Steve", "cmd Steve /balance"))
    }

    @Test
    fun `modules lista cada modulo con su estado`() {
        val out = server.said("Steve", "cmd Steve /axocore modules")
        assertEquals("Módulos de AxoCore:", out.first())
        // The header line counts toward the sixteen lines.
        assertEquals(16, out.size, out.toString())
        assertTrue(out.contains(" • Teletransporte (teleport): ✔ Activo"), out.toString())
        assertTrue(out.contains(" • Intercambios (trade): ✘ Inactivo"), out.toString())
    }

    @Test
    fun `sin subcomando valido muestra el uso y sin permiso se niega`() {
        val usage = listOf("Uso: /axocore <reload|modules|version|migrate legacy [ruta]>")
        assertEquals(usage, server.said("Steve", "cmd Steve /axocore"))
        // /core with an unknown subcommand gives the same usage line, so it reaches the same
        // command.
        assertEquals(usage, server.said("Steve", "cmd Steve /core nada"))
        assertEquals("Uso: /axocore migrate legacy [ruta/archivo]", server.said("Steve", "cmd Steve /axocore migrate").first())
        server.run("deop Steve")
        assertEquals(listOf("AxoCore » No tienes permiso para usar este comando."), server.said("Steve", "cmd Steve /axocore reload"))
    }
}
