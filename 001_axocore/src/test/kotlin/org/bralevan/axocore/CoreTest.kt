package org.bralevan.axocore

import java.io.File
import org.bukkit.Bukkit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CoreTest {
    @TempDir
    lateinit var dir: File
    private lateinit var server: TestServer

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun `arranca con todos los modulos y responde a axocore version`() {
        server = TestServer(dir)
        val startup = server.start().run("join Steve", "op Steve")
        val out = server.said("Steve", "cmd Steve /axocore version")
        assertTrue(out.any { it.startsWith("AxoCore v1.0.0") }, out.toString())
        assertTrue(Bukkit.getPluginManager().getPlugin("AxoCore") === AxoCore.instance)
        assertEquals(emptyList<String>(), startup.filter { it.contains("SEVERE") })
    }
}
