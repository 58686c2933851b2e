/*
 * Starts a full server with the plugin and checks two things: that startup is clean, and how a
 * missing language key is shown. Each test builds its own TestServer in the temporary folder from
 * ServerTest, which stops it afterwards.
 */
package org.bralevan.axocore

import java.io.File
import org.bukkit.Bukkit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoreTest : ServerTest() {
    /**
     * Plugin data folder inside the temporary directory, where files written before start are read
     * by the plugin.
     */
    private val data get() = File(dir, "plugins/AxoCore")

    @Test
    fun `arranca con todos los modulos y responde a axocore version y modules`() {
        server = TestServer(dir)
        // The startup output is kept so that the check for SEVERE lines covers everything printed
        // while the plugin enabled.
        val startup = server.start().run("join Steve", "op Steve")
        val out = server.said("Steve", "cmd Steve /axocore version")
        assertTrue(out.any { it.startsWith("AxoCore v1.0.0") }, out.toString())
        assertTrue(Bukkit.getPluginManager().getPlugin("AxoCore") === AxoCore.instance)
        assertEquals(emptyList<String>(), startup.filter { it.contains("SEVERE") })

        val modules = server.said("Steve", "cmd Steve /axocore modules")
        // Exactly 15 lines end with the active mark, so enabling or disabling a module by default
        // changes this count.
        assertEquals(15, modules.count { it.endsWith("✔ Activo") }, modules.toString())
        assertTrue(modules.any { it.contains("Hogares (home): ✔ Activo") }, modules.toString())
    }

    @Test
    fun `una clave que falta en el idioma se muestra como la propia clave`() {
        val lang = File(data, "lang/es_ES.yml")
        lang.parentFile.mkdirs()
        // Copies the bundled Spanish file minus the line starting with none:, before start, so the
        // plugin loads a file lacking that key.
        lang.writeText(File("src/main/resources/lang/es_ES.yml").readLines().filterNot { it.trim().startsWith("none:") }.joinToString("\n"))
        server = TestServer(dir).start()
        server.run("join Steve")

        // /tpaccept with no pending request asks for that key, and the reply is the raw key.
        assertEquals(listOf("teleport.tpa.none"), server.said("Steve", "cmd Steve /tpaccept"))
    }
}
