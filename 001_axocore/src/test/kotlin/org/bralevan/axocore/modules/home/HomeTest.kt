/*
 * Tests homes for Alex, who starts at the world spawn (0.5,64,0.5). Homes are set there and Alex
 * moves away, so a teleport back to the spawn shows the home was used. The top() helper reads
 * items from the open menu so the tests can check icons and buttons by slot. Menu clicks drive
 * teleporting, the icon editor and confirmed deletion. A final test has an operator open and use
 * another player's homes.
 */
package org.bralevan.axocore.modules.home

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** /sethome, /home, /delhome, el menú de hogares (editor, iconos, borrado) y los hogares de otro jugador. */
class HomeTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Alex")
    }

    /**
     * This reads whatever inventory the player has open, so it is only useful after a menu has
     * been opened.
     */
    private fun top(name: String, slot: Int) = server.player(name).openInventory.topInventory.getItem(slot)

    @Test
    fun `sethome, home tras la espera y delhome`() {
        assertEquals(listOf("¡Hogar 'casa' guardado correctamente!"), server.said("Alex", "cmd Alex /sethome casa"))
        server.run("move Alex 20 64 20")
        // The wait is 3 s, which is 60 ticks. Moving away first means the final position shows the
        // teleport happened.
        assertEquals(listOf("AxoCore » Serás teletransportado en 3 segundos. No te muevas."), server.said("Alex", "cmd Alex /home casa"))
        assertEquals(listOf("AxoCore » Teletransportado correctamente."), server.said("Alex", "tick 60"))
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Alex"))
        // Tab completion for "/home c" offers the saved home "casa".
        assertEquals(listOf("[Alex tab] casa"), server.run("tab Alex /home c"))

        assertEquals(listOf("Hogar 'casa' eliminado correctamente."), server.said("Alex", "cmd Alex /delhome casa"))
        assertEquals(listOf("No tienes ningún hogar llamado 'casa'."), server.said("Alex", "cmd Alex /home casa"))
    }

    @Test
    fun `el limite de hogares y un delhome sin hogar se explican`() {
        server.run("cmd Alex /sethome a", "cmd Alex /sethome b", "cmd Alex /sethome c")
        // The fourth home is refused at the limit of 3.
        assertEquals(listOf("Has alcanzado tu límite máximo de hogares (3)."), server.said("Alex", "cmd Alex /sethome d"))
        // /delhome words a missing home differently from /home.
        assertEquals(listOf("No se encontró ningún hogar con el nombre 'd'."), server.said("Alex", "cmd Alex /delhome d"))
    }

    @Test
    fun `el menu de hogares teletransporta, cambia el icono y borra con confirmacion`() {
        server.run("cmd Alex /sethome casa", "move Alex 20 64 20", "cmd Alex /home")
        // Slot 10 holds the first home, and its default icon is a grass block.
        assertEquals(Material.GRASS_BLOCK, top("Alex", 10)?.type)

        // Clic izquierdo: teletransporte con espera
        server.run("click Alex 10", "tick 60")
        // A left click uses the same 60-tick wait as /home.
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Alex"))

        // Clic derecho: editor; cambiar icono abre el selector; elegir la primera cama
        server.run("cmd Alex /home", "click Alex 10 right", "click Alex 12")
        // In the selector, slot 10 is the first bed, the red bed.
        assertEquals(listOf("AxoCore » Icono del hogar casa cambiado a Red bed."), server.said("Alex", "click Alex 10"))
        server.run("click Alex 22")
        // After clicking 22, the home menu shows the new red bed icon at slot 10.
        assertEquals(Material.RED_BED, top("Alex", 10)?.type)

        // Shift + clic: confirmación de borrado
        server.run("click Alex 10 shift")
        // A shift click opens a confirmation menu with lime concrete at slot 11.
        assertEquals(Material.LIME_CONCRETE, top("Alex", 11)?.type)
        assertEquals(listOf("AxoCore » ¡El hogar 'casa' ha sido eliminado exitosamente!"), server.said("Alex", "click Alex 11"))
        assertEquals(listOf("No tienes ningún hogar llamado 'casa'."), server.said("Alex", "cmd Alex /home casa"))
    }

    @Test
    fun `el staff abre los hogares de otro jugador, va a ellos y los borra`() {
        server.run("cmd Alex /sethome casa", "join Steve", "op Steve", "move Steve 40 64 40", "cmd Steve /home Alex")
        assertEquals(Material.GRASS_BLOCK, top("Steve", 10)?.type)

        server.run("click Steve 10")
        // Here the position is checked right after the click with no ticks, so the staff teleport
        // has no wait.
        assertEquals(Triple(0.5, 64.0, 0.5), server.at("Steve"))

        server.run("cmd Steve /home Alex")
        // A shift click in another player's menu deletes the home at once, with no confirmation
        // step.
        assertEquals(listOf("AxoCore » ¡Hogar 'casa' de Alex eliminado!"), server.said("Steve", "click Steve 10 shift"))
        assertEquals(listOf("No tienes ningún hogar llamado 'casa'."), server.said("Alex", "cmd Alex /home casa"))
    }
}
