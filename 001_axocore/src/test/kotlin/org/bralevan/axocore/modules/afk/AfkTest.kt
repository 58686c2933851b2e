/*
 * Checks the AFK module with three players: an ordinary one, an operator who receives notices and
 * one who does not. It covers the manual toggle, leaving AFK by moving to another block, and the
 * idle timer.
 */
package org.bralevan.axocore.modules.afk

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Steve es jugador normal, Alex es operador (tiene axocore.utility.afk.notify) y Bob no. */
class AfkTest : ServerTest() {
    /**
     * Alex gets operator status after joining, so only Alex holds the notify node.
     */
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "join Alex", "op Alex", "join Bob")
    }

    /** Lo que Steve recibió sobre el AFK (en 6000 ticks también llega un anuncio). */
    private fun afk(vararg lines: String) = server.said("Steve", *lines).filter { it.contains("AFK") }

    @Test
    fun `afk alterna el estado y avisa solo a quien tiene notify`() {
        // run returns every player's lines in order; Bob has none, which shows the notice reaches
        // only the notify holder.
        val out = server.run("cmd Steve /afk", "cmd Steve /afk")
        assertEquals(
            listOf(
                "[Steve] AxoCore » Ahora estás AFK.", "[Alex] AxoCore » Steve está AFK.",
                "[Steve] AxoCore » Ya no estás AFK.", "[Alex] AxoCore » Steve ya no está AFK."
            ),
            out
        )
    }

    @Test
    fun `moverse a otro bloque termina el afk`() {
        server.run("cmd Steve /afk")
        // Moving to another block ends AFK straight away with one message.
        assertEquals(listOf("AxoCore » Ya no estás AFK."), server.said("Steve", "move Steve 10 64 10"))
    }

    @Test
    fun `tras el tiempo sin actividad queda afk y moverse reinicia la cuenta`() {
        // 5000 ticks, then a move, then 5000 more: neither stretch reaches the limit, so no AFK
        // message appears.
        assertEquals(emptyList<String>(), afk("tick 5000", "move Steve 10 64 10", "tick 5000"))
        // 1000 more ticks make 6000 since the move, enough to mark the player AFK; the limit
        // therefore lies between 5001 and 6000 ticks.
        assertEquals(listOf("AxoCore » Ahora estás AFK."), afk("tick 1000"))
    }
}
