package org.bralevan.axocore

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** Base de cada clase de pruebas: la carpeta temporal y el servidor, que se para al terminar cada prueba. */
abstract class ServerTest {
    @TempDir
    lateinit var dir: File
    protected lateinit var server: TestServer

    @AfterEach
    open fun stop() = server.stop()
}
