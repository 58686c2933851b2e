package org.bralevan.axocore.modules.rtp

import java.util.concurrent.ThreadLocalRandom
import kotlin.math.cos
import kotlin.math.sin
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Player

class RtpService(
    private val scheduler: Scheduler,
    private val teleportService: TeleportService
) {
    private val prefix = "<gradient:#5EEAD4:#3B82F6><bold>AxoCore</bold></gradient> <dark_gray>»</dark_gray> "

    /**
     * maxRadius must be greater than minRadius, or nextInt throws IllegalArgumentException inside
     * the scheduled task.
     */
    fun rtp(player: Player, minRadius: Int = 100, maxRadius: Int = 2500) {
        val world = player.world
        player.sendMsg("<prefix><#38BDF8>Buscando una ubicación segura en el mundo... Espera un momento.</#38BDF8>", Placeholder.parsed("prefix", prefix))

        // La búsqueda lee el mundo, así que corre en el hilo que gobierna al jugador
        scheduler.runAt(player) {
            val safeLocation = findSafeLocation(world, minRadius, maxRadius)

            if (safeLocation != null) {
                // Ya en el hilo del jugador, se ejecuta el teletransporte
                teleportService.teleport(player, safeLocation, 3)
            } else {
                player.sendMsg("<prefix><#F87171>No se encontró un lugar seguro en este intento. Inténtalo de nuevo.</#F87171>", Placeholder.parsed("prefix", prefix))
            }
        }
    }

    private fun findSafeLocation(world: World, minRadius: Int, maxRadius: Int): Location? {
        val random = ThreadLocalRandom.current()
        // Fifteen attempts; after that, null makes the caller report failure.
        for (i in 0..14) {
            val angle = random.nextDouble() * 2 * Math.PI
            // Points are centred on the world origin, not on the player. Example: angle π/2 and
            // radius 1000 give x = 0, z = 1000.
            val radius = random.nextInt(minRadius, maxRadius)
            val x = (cos(angle) * radius).toInt()
            val z = (sin(angle) * radius).toInt()

            val y = world.getHighestBlockYAt(x, z)
            // A column with no block above the minimum height is skipped.
            if (y <= world.minHeight) continue

            val topBlock = world.getBlockAt(x, y, z)
            val type = topBlock.type

            // Verificar que el bloque superior no sea líquido ni peligroso (como lava, cactus, hojas o aire flotante)
            if (type != Material.WATER && type != Material.LAVA && type != Material.AIR && type != Material.CACTUS && !type.name.contains("LEAVES")) {
                // The half-block offsets centre the player on the block, and y + 1 stands them on
                // top of it.
                return Location(world, x + 0.5, y + 1.0, z + 0.5)
            }
        }
        return null
    }
}
