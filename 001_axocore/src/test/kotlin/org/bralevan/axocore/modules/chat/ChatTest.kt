/*
 * Tests chat formatting, toggles, private messages, mentions and blocking with three players,
 * where Cara is an operator. An extra LuckPerms classpath entry is passed to TestServer so the
 * chat format can show each player's group. run() returns every player's lines prefixed with
 * "[name]", and said() returns one player's lines without the prefix. The tests compare these to
 * show who received what. One test restarts the server to check that toggles and blocks are kept.
 */
package org.bralevan.axocore.modules.chat

import java.io.File
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Chat con tres jugadores (Cara es operadora) y el stand-in de LuckPerms. */
class ChatTest : ServerTest() {
    @BeforeEach
    fun start() {
        // The list adds the compiled LuckPerms classes so the group lookup used by the chat format
        // resolves.
        server = TestServer(dir, listOf(File("../stubs/luckperms/target/classes"))).start()
        join()
    }

    /**
     * This is reused after a restart because the restart drops every online player and Cara's
     * operator status has to be given again.
     */
    private fun join() = server.run("join Alex", "join Bob", "join Cara", "op Cara")

    @Test
    fun `el chat sale con el formato del grupo de LuckPerms`() {
        // After this, Alex's lines carry "[admin]", while Bob, with no group set, shows
        // "[default]".
        server.run("/lp user Alex parent set admin")
        assertEquals(listOf("[admin] Alex » hola"), server.said("Bob", "chat Alex hola"))
        assertEquals(listOf("[default] Bob » hey"), server.said("Alex", "chat Bob hey"))
    }

    @Test
    fun `chattoggle oculta el chat a quien lo desactiva`() {
        server.run("cmd Bob /chattoggle")
        val out = server.run("chat Alex hola")
        // Bob turned chat off, so no line at all reaches him, while Cara still gets the message.
        assertEquals(emptyList<String>(), out.filter { it.startsWith("[Bob]") })
        assertEquals(listOf("[Cara] [default] Alex » hola"), out.filter { it.startsWith("[Cara]") })
    }

    @Test
    fun `msg y reply llegan al otro jugador y al espia`() {
        server.run("cmd Cara /socialspy")
        val out = server.run("cmd Alex /msg Bob secreto")
        // Bob sees the sender as "Alex → Tú", and Cara, who has /socialspy on, sees both names.
        assertEquals(listOf("[Bob] [Alex → Tú] secreto"), out.filter { it.startsWith("[Bob]") })
        assertEquals(listOf("[Cara] [Espía] Alex → Bob: secreto"), out.filter { it.startsWith("[Cara]") })
        // /r works with no target because Bob last received a message from Alex, and it comes back
        // to Alex as "Bob → Tú".
        assertEquals(listOf("[Bob → Tú] vale"), server.said("Alex", "cmd Bob /r vale"))
    }

    @Test
    fun `msgtoggle rechaza los mensajes privados`() {
        server.run("cmd Bob /msgtoggle")
        val out = server.run("cmd Alex /msg Bob hola")
        // The only output is Alex's rejection, which shows Bob receives nothing.
        assertEquals(listOf("[Alex] AxoCore » Bob tiene los mensajes privados desactivados."), out)
    }

    @Test
    fun `mentiontoggle silencia el aviso de mencion`() {
        // The message contains "alex" in lower case, and Alex still gets the mention notice as his
        // last line.
        assertEquals("AxoCore » Bob te ha mencionado en el chat.", server.said("Alex", "chat Bob hey alex").last())
        server.run("cmd Alex /mentiontoggle")
        // With mentions off, Alex gets only the chat line itself.
        assertEquals(listOf("[default] Bob » hey alex"), server.said("Alex", "chat Bob hey alex"))
    }

    @Test
    fun `block corta chat y mensajes hasta unblock`() {
        server.run("cmd Bob /block Alex")
        // While Alex is blocked, neither his chat nor his private message reaches Bob.
        assertEquals(emptyList<String>(), server.said("Bob", "chat Alex hola", "cmd Alex /msg Bob hola"))
        assertEquals(listOf("AxoCore » Bob no acepta tus mensajes."), server.said("Alex", "cmd Alex /msg Bob hola"))
        server.run("cmd Bob /unblock Alex")
        // After unblocking, both the chat line and the private message reach Bob again, in that
        // order.
        assertEquals(listOf("[default] Alex » hola", "[Alex → Tú] hola"), server.said("Bob", "chat Alex hola", "cmd Alex /msg Bob hola"))
    }

    @Test
    fun `ajustes y bloqueos se conservan tras reiniciar`() {
        server.run("cmd Bob /block Alex", "cmd Cara /chattoggle")
        server.restart()
        join()
        val out = server.run("chat Alex hola", "cmd Alex /msg Bob hola")
        // After the restart, Cara still has chat off and Bob still blocks Alex. Alex's chat
        // therefore reaches only Alex and the console, and his message to Bob is refused.
        assertEquals(listOf("[Alex] [default] Alex » hola", "[console] [default] Alex » hola",
            "[Alex] AxoCore » Bob no acepta tus mensajes."), out)
    }

    @Test
    fun `msg rechaza jugador desconocido y a uno mismo`() {
        // An offline name gets "not online" here, which differs from the "does not exist" wording
        // that /pay uses.
        assertEquals(listOf("AxoCore » El jugador Nadie no está en línea."), server.said("Alex", "cmd Alex /msg Nadie hola"))
        assertEquals(listOf("AxoCore » No puedes enviarte mensajes a ti mismo."), server.said("Alex", "cmd Alex /msg Alex hola"))
    }

    @Test
    fun `cambiar el ajuste de otro jugador pide el permiso others`() {
        // Alex has no operator status, so changing another player's toggle is refused.
        assertEquals(listOf("AxoCore » No tienes permiso para usar este comando."), server.said("Alex", "cmd Alex /msgtoggle Bob"))
        val out = server.run("cmd Cara /msgtoggle Bob")
        // The target is told first and the staff member second.
        assertEquals(listOf("[Bob] AxoCore » Mensajes privados desactivados.",
            "[Cara] AxoCore » Mensajes privados desactivados para Bob."), out)
    }
}
