/*
 * Tests player teleport requests and the staff teleport commands, with Steve at 0.5 64 0.5 and
 * Alex moved to 50 64 50 in setup. server.run returns every line prefixed with the receiver's name
 * in brackets. server.said returns only the named player's lines, without the prefix. Accepted
 * requests wait 60 ticks before moving anyone, while the staff commands move players at once.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** /tpa, /tpahere, /tpaccept, /tpdeny (con su espera de 3 s) y los /tp, /tphere, /tpall del staff. */
class TeleportCommandsTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "join Alex", "move Alex 50 64 50")
    }

    @Test
    fun `tpa y tpaccept llevan al solicitante tras la espera`() {
        assertEquals(listOf("AxoCore » Solicitud de teletransporte enviada a Alex."), server.said("Steve", "cmd Steve /tpa Alex"))
        val accept = server.run("cmd Alex /tpaccept")
        // Filtering by the bracketed name splits one command's output into what each player saw.
        assertEquals(listOf("AxoCore » Has aceptado la solicitud de Steve."), accept.filter { it.startsWith("[Alex] ") }.map { it.removePrefix("[Alex] ") })
        assertEquals(
            listOf("AxoCore » Alex ha aceptado tu solicitud.", "AxoCore » Serás teletransportado en 3 segundos. No te muevas."),
            accept.filter { it.startsWith("[Steve] ") }.map { it.removePrefix("[Steve] ") }
        )
        // Before the 60 ticks pass, Steve is still at his start point.
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Steve"))

        assertEquals(listOf("AxoCore » Teletransportado correctamente."), server.said("Steve", "tick 60"))
        assertEquals(Triple(50.0, 64.0, 50.0), server.at("Steve"))
    }

    @Test
    fun `tpahere aceptado se cancela si quien viaja se mueve`() {
        // said collects Alex's lines even though Steve runs the command, because the request
        // message goes to Alex.
        val request = server.said("Alex", "cmd Steve /tpahere Alex")
        assertEquals(listOf("AxoCore » Steve quiere que te teletransportes hacia él.", "Usa /tpaccept para aceptar o /tpdeny para rechazar."), request)
        server.run("cmd Alex /tpaccept")

        // With /tpahere it is Alex who travels, so his two-block move cancels the pending
        // teleport. After 60 more ticks he is told nothing further and stays where he moved.
        assertEquals(listOf("AxoCore » Teletransporte cancelado porque te moviste."), server.said("Alex", "move Alex 52 64 50"))
        assertEquals(emptyList<String>(), server.said("Alex", "tick 60"))
        assertEquals(Triple(52.0, 64.0, 50.0), server.at("Alex"))
    }

    @Test
    fun `tpdeny rechaza y deja sin solicitudes, y las solicitudes invalidas se explican`() {
        server.run("cmd Steve /tpa Alex")
        val deny = server.run("cmd Alex /tpdeny")
        assertEquals(listOf("[Alex] AxoCore » Has rechazado la solicitud de Steve.", "[Steve] AxoCore » Alex ha rechazado tu solicitud."), deny)
        assertEquals(listOf("AxoCore » No tienes solicitudes de teletransporte pendientes."), server.said("Alex", "cmd Alex /tpaccept"))

        assertEquals(listOf("El jugador 'Nadie' no está en línea."), server.said("Steve", "cmd Steve /tpa Nadie"))
        assertEquals(listOf("No puedes enviarte una solicitud a ti mismo."), server.said("Steve", "cmd Steve /tpa Steve"))
        // Neither rejected request moved Steve.
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Steve"))
    }

    @Test
    fun `tp, tphere y tpall mueven al momento`() {
        server.run("op Steve", "join Bob")
        assertEquals(listOf("Teletransportado a 10.0, 70.0, 10.0.", "AxoCore » Teletransportado correctamente."),
            server.said("Steve", "cmd Steve /tp 10 70 10"))
        assertEquals(Triple(10.0, 70.0, 10.0), server.at("Steve"))

        server.run("cmd Steve /tphere Alex")
        assertEquals(Triple(10.0, 70.0, 10.0), server.at("Alex"))

        // Alex and Bob are counted, and Steve, as the target, is not.
        assertEquals(listOf("Se han teletransportado 2 jugadores hacia tu ubicación."), server.said("Steve", "cmd Steve /tpall"))
        assertEquals(Triple(10.0, 70.0, 10.0), server.at("Bob"))

        // With a player name first, /tp moves that player to the coordinates, not the sender.
        server.run("cmd Steve /tp Bob 1 64 1")
        assertEquals(Triple(1.0, 64.0, 1.0), server.at("Bob"))
    }
}
