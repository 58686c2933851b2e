/*
 * Tests bans, mutes and jails on a server with Admin as an operator and Steve as a normal player.
 * Commands run as Admin through admin(), and the results are read from messages, kick lines and
 * player positions. Timed sanctions use "sleep" to let real time pass, which shows their expiry
 * follows the clock rather than ticks. celda() prepares a jail and a distinct starting point for
 * Steve, so that releasing him must bring him back to (10,70,-20). One test restarts the server to
 * show that bans, mutes and jails are kept. The tests also cover error messages and the mute
 * bypass permission.
 */
package org.bralevan.axocore.modules.moderation

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ModerationTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Admin", "op Admin", "join Steve")
    }

    /**
     * This returns only Admin's lines, without the "[Admin]" prefix.
     */
    private fun admin(command: String) = server.said("Admin", "cmd Admin $command")

    /**
     * It keeps the text between "world " and " yaw", for example "100.0 64.0 100.0".
     */
    private fun location(player: String) = server.location(player).substringAfter("world ").substringBefore(" yaw")

    /**
     * This is true only when the join message appears, which means the player was not kicked at
     * login.
     */
    private fun joins(player: String) = server.run("join $player").contains("[$player] $player joined the game")

    /** Crea la cárcel "Celda" en 100 64 100 y deja a Steve en 10 70 -20. */
    private fun celda() {
        server.run("move Admin 100 64 100", "cmd Admin /jail create Celda", "move Steve 10 70 -20")
    }

    @Test
    fun `ban echa y no deja entrar con motivo y tiempo, unban deja entrar`() {
        // Every word after the name becomes the ban reason.
        val out = server.run("cmd Admin /ban Steve Hacks con killaura")
        assertTrue(out.any { it.startsWith("[Steve kicked]") }, out.toString())
        val refused = server.run("join Steve")
        // A refused join shows the reason and, with no time given, "Permanente".
        assertTrue(refused.contains("[Steve kicked] Motivo: Hacks con killaura"), refused.toString())
        assertTrue(refused.contains("[Steve kicked] Duración restante: Permanente"), refused.toString())
        // /pardon works as unban.
        assertEquals(listOf("AxoCore » Has desbaneado a Steve."), admin("/pardon Steve"))
        assertTrue(joins("Steve"))
    }

    @Test
    fun `tempban termina solo cuando pasa su tiempo`() {
        admin("/tempban Steve 1s spam")
        // A new ban shows its full 1s remaining at login.
        assertTrue(server.run("join Steve").contains("[Steve kicked] Duración restante: 1s"))
        // 1100 ms is just over the 1 s ban.
        server.run("sleep 1100")
        assertTrue(joins("Steve"))
    }

    @Test
    fun `baninfo da staff, motivo y tiempo`() {
        server.run("quit Steve")
        admin("/tempban Steve 1d2h spam")
        // "1d2h" is given without a space and shown as "1d 2h". Steve is offline, so this also
        // works for a player who is not online.
        assertEquals(listOf("AxoCore » Ban de Steve · Staff: Admin · Motivo: spam · Restante: 1d 2h"), admin("/checkban Steve"))
    }

    @Test
    fun `mute calla el chat para todos y unmute lo devuelve`() {
        admin("/mute Steve insultos")
        val out = server.run("chat Steve hola")
        // The muted line reaches no one else, and only Steve is told why.
        assertFalse(out.any { it.startsWith("[Admin]") && it.endsWith("hola") }, out.toString())
        assertTrue(out.contains("[Steve] AxoCore » Estás silenciado. Motivo: insultos"), out.toString())
        admin("/unsilence Steve")
        // /unsilence lifts the mute, and the line again reaches Admin.
        assertTrue(server.run("chat Steve hola").contains("[Admin] [default] Steve » hola"))
    }

    @Test
    fun `tempmute calla hasta que pasa su tiempo`() {
        admin("/tmute Steve 1s flood")
        // The 1s mute is still running, so Steve sees the remaining time and the reason.
        assertEquals(listOf("AxoCore » Estás silenciado durante 1s más. Motivo: flood"), server.said("Steve", "chat Steve hola"))
        server.run("sleep 1100")
        assertTrue(server.run("chat Steve hola").contains("[Admin] [default] Steve » hola"))
    }

    @Test
    fun `muteinfo da staff, motivo y tiempo de un jugador desconectado`() {
        server.run("quit Steve")
        admin("/mute Steve insultos")
        // Muting an offline player is stored, and it shows as permanent.
        assertEquals(listOf("AxoCore » Silencio de Steve · Staff: Admin · Motivo: insultos · Restante: Permanente"), admin("/checkmute Steve"))
    }

    @Test
    fun `jail create, list y delete`() {
        assertEquals(listOf("AxoCore » Cárcel Celda creada en tu posición."), admin("/jail create Celda"))
        assertEquals(listOf("AxoCore » Cárceles (1): Celda"), admin("/jail list"))
        assertEquals(listOf("AxoCore » Cárcel Celda eliminada."), admin("/jail delete Celda"))
        assertEquals(listOf("AxoCore » No hay cárceles creadas."), admin("/jail list"))
    }

    @Test
    fun `el encarcelado no sale con teletransporte y unjail lo devuelve a donde estaba`() {
        celda()
        admin("/jail Steve Celda griefing")
        // Being jailed moves Steve to the jail position.
        assertEquals("100.0 64.0 100.0", location("Steve"))
        // An operator's /tp does not get Steve out, and Steve is told so.
        assertTrue(server.said("Steve", "cmd Admin /tp Steve 0 64 0").contains("AxoCore » No puedes salir de la cárcel."))
        assertEquals("100.0 64.0 100.0", location("Steve"))
        assertEquals(listOf("AxoCore » Has liberado a Steve."), admin("/unjail Steve"))
        // /unjail takes Steve back to where he was before being jailed.
        assertEquals("10.0 70.0 -20.0", location("Steve"))
    }

    @Test
    fun `el encarcelado no rompe, no pone, no tira y reaparece en la cárcel`() {
        celda()
        admin("/jail Steve Celda")
        val out = server.run("break Steve 100 63 100", "place Steve 101 64 100 STONE", "give Steve DIRT 1", "drop Steve")
        // A jailed player's block break, block place and item drop are each cancelled.
        assertTrue(out.contains("Steve could not break GRASS_BLOCK at 100 63 100 (cancelled)"), out.toString())
        assertTrue(out.contains("Steve could not place STONE at 101 64 100 (cancelled)"), out.toString())
        assertTrue(out.contains("Steve's drop was cancelled"), out.toString())
        server.run("move Steve 110 64 100", "die Steve", "tick 2")
        // Steve dies outside the jail and is expected to respawn inside it after 2 ticks.
        assertEquals("100.0 64.0 100.0", location("Steve"))
    }

    @Test
    fun `jailinfo da cárcel, staff, motivo y tiempo`() {
        celda()
        admin("/jail Steve Celda 1h griefing")
        // A jail with a time shows "1h" remaining.
        assertEquals(listOf("AxoCore » Cárcel de Steve: Celda · Staff: Admin · Motivo: griefing · Restante: 1h"), admin("/checkjail Steve"))
    }

    @Test
    fun `una cárcel con tiempo termina sola y devuelve al jugador`() {
        celda()
        admin("/jail Steve Celda 1s")
        // The sleep makes the 1s sentence expire, and the ticks give the server time to release
        // Steve and tell him.
        assertTrue(server.said("Steve", "sleep 1100", "tick 25").contains("AxoCore » Tu condena ha terminado. Eres libre."))
        assertEquals("10.0 70.0 -20.0", location("Steve"))
    }

    @Test
    fun `liberado sin conexión vuelve a donde estaba al entrar`() {
        celda()
        admin("/jail Steve Celda griefing")
        server.run("quit Steve")
        assertEquals(listOf("AxoCore » Has liberado a Steve."), admin("/unjail Steve"))
        // Releasing an offline player is applied when he joins, after a couple of ticks.
        server.run("join Steve", "tick 2")
        assertEquals("10.0 70.0 -20.0", location("Steve"))
    }

    @Test
    fun `bans, mutes y cárceles siguen tras reiniciar`() {
        celda()
        server.run("join Alex")
        admin("/jail Steve Celda griefing")
        admin("/mute Steve insultos")
        admin("/ban Alex spam")
        server.restart()
        server.run("join Admin")
        // A join for Alex as a new player is still refused with the stored reason.
        assertTrue(server.run("join Alex").contains("[Alex kicked] Motivo: spam"))
        // Steve can join, because he is jailed and muted but not banned.
        assertTrue(joins("Steve"))
        assertTrue(server.said("Steve", "chat Steve hola").contains("AxoCore » Estás silenciado. Motivo: insultos"))
        assertTrue(server.said("Steve", "cmd Admin /tp Steve 0 64 0").contains("AxoCore » No puedes salir de la cárcel."))
        admin("/unjail Steve")
        // After a restart, /unjail still returns Steve to (10,70,-20), so his earlier position was
        // stored as well.
        assertEquals("10.0 70.0 -20.0", location("Steve"))
    }

    @Test
    fun `jugador desconocido`() {
        // Only players who have joined before can be banned.
        assertEquals(listOf("AxoCore » El jugador Nadie nunca ha entrado al servidor."), admin("/ban Nadie"))
    }

    @Test
    fun `cárcel desconocida`() {
        assertEquals(listOf("AxoCore » No existe ninguna cárcel llamada Nada."), admin("/jail Steve Nada"))
    }

    @Test
    fun `ya baneado`() {
        server.run("quit Steve")
        admin("/ban Steve")
        // A second ban on the same player is refused.
        assertEquals(listOf("AxoCore » Steve ya está baneado."), admin("/ban Steve"))
    }

    @Test
    fun `no baneado`() {
        assertEquals(listOf("AxoCore » Steve no está baneado."), admin("/unban Steve"))
    }

    @Test
    fun `bypass`() {
        server.run("perm Steve axocore.moderation.bypass.mute true")
        // The bypass permission blocks the mute, so Steve's chat still reaches Admin.
        assertEquals(listOf("AxoCore » Steve no puede ser sancionado."), admin("/mute Steve"))
        assertTrue(server.run("chat Steve hola").contains("[Admin] [default] Steve » hola"))
    }
}
