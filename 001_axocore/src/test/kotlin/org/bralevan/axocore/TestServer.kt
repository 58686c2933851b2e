package org.bralevan.axocore

import java.io.File
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import standin.StandInServer

/**
 * Servidor stand-in con AxoCore (target/classes) y el stand-in de PlaceholderAPI, en una carpeta
 * propia. Cada línea se ejecuta como en la consola del servidor.
 */
class TestServer(private val dir: File, private val extraPlugins: List<File> = emptyList()) {
    private var server: StandInServer? = null

    fun start(): TestServer {
        val plugins = listOf(File("target/classes"), File("../stubs/placeholderapi/target/classes")) + extraPlugins
        server = StandInServer.start(dir, plugins)
        return this
    }

    /** Ejecuta las líneas y devuelve todo lo que imprimieron. */
    fun run(vararg lines: String): List<String> = lines.flatMap { server!!.run(it) }

    /** Todo lo que imprimió el servidor desde que arrancó, también al arrancar. */
    fun output(): List<String> = server!!.output()

    /** Solo lo que recibió ese jugador (sin el prefijo "[nombre] "). */
    fun said(player: String, vararg lines: String): List<String> =
        run(*lines).filter { it.startsWith("[$player] ") }.map { it.removePrefix("[$player] ") }

    /** El jugador conectado con ese nombre. */
    fun player(name: String): Player = Bukkit.getPlayerExact(name)!!

    /** La posición del jugador como la imprime "info", p. ej. "world 0.5 64.0 0.5 yaw 0.0 pitch 0.0". */
    fun location(player: String): String =
        run("info $player").first { it.startsWith("[$player info] location: ") }.substringAfter("location: ")

    /** Las coordenadas x, y, z del jugador. */
    fun at(name: String): Triple<Double, Double, Double> = player(name).location.let { Triple(it.x, it.y, it.z) }

    /** Un servicio registrado por CoreBootstrap. */
    inline fun <reified T : Any> service(): T = AxoCore.instance.bootstrap!!.services.get()

    fun restart(): TestServer {
        stop()
        return start()
    }

    fun stop() {
        server?.stop()
        server = null
    }
}
