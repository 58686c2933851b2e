/*
 * Tests that player profiles persist: flight and god mode survive a restart, and a changed balance
 * survives both a quit and rejoin and a full restart. The profile is read straight from
 * UserService by the player's UUID, so balance edits skip the commands.
 */
package org.bralevan.axocore.modules.user

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Perfiles de jugador: se cargan al entrar y se guardan al salir y al apagar el servidor. */
class UserServiceTest : ServerTest() {
    /**
     * The !! fails the test at once if the player has no loaded profile.
     */
    private fun profile(name: String): UserProfile = server.service<UserService>().getProfile(server.player(name).uniqueId)!!

    @Test
    fun `vuelo y modo dios siguen tras reiniciar el servidor`() {
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve", "cmd Steve /fly", "cmd Steve /god")

        server.restart().run("join Steve")
        val steve = server.player("Steve")
        assertTrue(steve.allowFlight && steve.isFlying)
        // God mode is seen through the fall damage being cancelled.
        assertEquals(listOf("Steve took no damage (cancelled)"), server.run("die Steve FALL"))
    }

    @Test
    fun `lo cambiado en el perfil se guarda al salir y al apagar`() {
        server = TestServer(dir).start()
        server.run("join Steve")
        profile("Steve").balance = 40.0
        server.run("quit Steve", "join Steve")
        assertEquals(40.0, profile("Steve").balance)

        profile("Steve").balance = 75.0
        server.restart().run("join Steve")
        assertEquals(75.0, profile("Steve").balance)
    }
}
