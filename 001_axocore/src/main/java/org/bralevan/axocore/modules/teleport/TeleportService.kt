/*
 * Holds the teleport module's runtime state in concurrent maps (warps by lowercased name, one
 * /back point per player, one pending TPA request per target, one warmup token per player) plus a
 * volatile spawn point. Warp and spawn changes update memory at once and queue the database write
 * through storage.executeAsync. initialize() fills the warp map and spawn point the same way, so
 * they stay empty or null until that work has run. TPA acceptance moves players through teleport()
 * with a three-second warmup, which cancelPending() or walking away can void.
 */
package org.bralevan.axocore.modules.teleport

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player

/**
 * Servicio central del módulo Teleport.
 * Gestiona warps, spawn, solicitudes de TPA y warmups.
 */
class TeleportService(
    private val storage: StorageService,
    private val scheduler: Scheduler,
    private val languageManager: LanguageManager
) {
    /**
     * Keys are lowercased names, so lookups ignore case while each Warp keeps its name as it was
     * given.
     */
    private val warps = ConcurrentHashMap<String, Warp>()
    /**
     * Holds clones, so later changes to a caller's Location object don't move the stored /back
     * point.
     */
    private val backLocations = ConcurrentHashMap<UUID, Location>()
    /**
     * Keyed by the target's UUID: a target holds at most one request, and a new one from any
     * sender replaces the last.
     */
    private val tpaRequests = ConcurrentHashMap<UUID, TeleportRequest>()
    /**
     * The value is a System.nanoTime() reading used as a token to tell one warmup from another,
     * not a wall-clock time.
     */
    private val pendingTeleports = ConcurrentHashMap<UUID, Long>() // UUID to timestamp when the warmup started
    
    /**
     * Volatile because loadSpawn() may write it from the storage callback while other threads read
     * it.
     */
    @Volatile
    private var spawnLocation: Location? = null

    fun getSpawnLocation(): Location? = spawnLocation

    /**
     * Both loads are only queued here, so callers that read warps or spawn right after this may
     * still find nothing.
     */
    fun initialize() {
        loadWarps()
        loadSpawn()
    }

    // ---- LOCALIZACIONES BACK ----

    fun setBackLocation(player: Player, loc: Location) {
        backLocations[player.uniqueId] = loc.clone()
    }

    fun setBackLocation(uuid: UUID, loc: Location) {
        backLocations[uuid] = loc.clone()
    }

    fun getBackLocation(player: Player): Location? {
        return backLocations[player.uniqueId]
    }

    /**
     * Returns the same field as getSpawnLocation(): null until setSpawn() runs or a load finds a
     * saved spawn whose world is loaded.
     */
    fun getSpawn(): Location? = spawnLocation

    // ---- TELETRANSPORTE BASE ----

    /**
     * The /back point is recorded when the teleport is carried out, so a cancelled warmup leaves it
     * alone; with [recordBack] false (the respawn selector) the death point stays the /back point.
     */
    fun teleport(player: Player, destination: Location, delaySeconds: Long = 0, recordBack: Boolean = true) {
        // The player's position is read only when this runs, so the /back point is where the
        // player stood at the end of the warmup. The success message is sent without waiting for
        // teleportAsync to finish.
        val carryOut = {
            // Guardar la ubicación actual como /back
            if (recordBack) setBackLocation(player, player.location)
            player.teleportAsync(destination)
            languageManager.send(player, "teleport.success")
        }

        // Warmup
        if (delaySeconds > 0 && !player.hasPermission("axocore.bypass.teleport.countdown")) {
            languageManager.send(player, "teleport.warmup", Placeholder.parsed("time", delaySeconds.toString()))
            // A fixed snapshot of the start point for the movement check when the warmup ends.
            val initLoc = player.location.clone()
            // There is one entry per player. A second warmup replaces the entry, so only its own
            // task (same start value) consumes it; the earlier task then does nothing.
            val startedAt = System.nanoTime()
            pendingTeleports[player.uniqueId] = startedAt
            
            // The delay is in ticks at 20 per second, so the three-second TPA warmup waits 60
            // ticks.
            scheduler.runLaterSync(delaySeconds * 20L) {
                // Verificar si seguía pendiente y si se movió
                if (pendingTeleports.remove(player.uniqueId, startedAt)) {
                    // A squared distance below 1.0 in the same world means the player stayed
                    // within one block of where the warmup began.
                    if (player.isOnline && player.world == initLoc.world && player.location.distanceSquared(initLoc) < 1.0) {
                        carryOut()
                    } else {
                        // Also reached when the player logged out or changed world during the
                        // warmup.
                        languageManager.send(player, "teleport.cancelled-move")
                    }
                }
            }
        } else {
            // Inmediato
            scheduler.runAt(player) { carryOut() }
        }
    }

    /**
     * Removing the entry makes the scheduled task's remove(uuid, startedAt) fail, so that teleport
     * never runs. The message goes out only if a warmup was actually pending.
     */
    fun cancelPending(player: Player) {
        if (pendingTeleports.remove(player.uniqueId) != null) {
            languageManager.send(player, "teleport.cancelled-move")
        }
    }

    // ---- TPA SYSTEM ----

    fun sendTpaRequest(sender: Player, target: Player, isHere: Boolean) {
        val req = TeleportRequest(sender.uniqueId, target.uniqueId, isHere)
        tpaRequests[target.uniqueId] = req
        
        // isHere picks the wording: with it the target will be the one moved, without it the
        // sender.
        if (isHere) {
            languageManager.send(sender, "teleport.tpa.sent-here", Placeholder.parsed("target", target.name))
            languageManager.componentList("teleport.tpa.received-here", Placeholder.parsed("sender", sender.name)).forEach { target.sendMessage(it) }
        } else {
            languageManager.send(sender, "teleport.tpa.sent", Placeholder.parsed("target", target.name))
            languageManager.componentList("teleport.tpa.received", Placeholder.parsed("sender", sender.name)).forEach { target.sendMessage(it) }
        }
    }

    fun acceptTpa(target: Player) {
        // The request is removed before any check, so it can be used only once. A request that is
        // expired or whose requester is offline is also gone after this call.
        val req = tpaRequests.remove(target.uniqueId)
        if (req == null || req.isExpired()) {
            languageManager.send(target, "teleport.tpa.none")
            return
        }

        // Bukkit.getPlayer gives null when the requester is not online.
        val requester = Bukkit.getPlayer(req.requester)
        if (requester == null || !requester.isOnline) {
            languageManager.send(target, "command.player-not-found", Placeholder.parsed("target", "solicitante"))
            return
        }

        // The destination is read now, so the moving player arrives where the other player stood
        // at acceptance, even if that player walks off during the warmup.
        if (req.isHere) {
            // tpahere: target va hacia requester
            languageManager.send(target, "teleport.tpa.accepted-target", Placeholder.parsed("sender", requester.name))
            languageManager.send(requester, "teleport.tpa.accepted-sender", Placeholder.parsed("target", target.name))
            // 3L is the warmup in seconds; players with the countdown bypass permission skip it.
            teleport(target, requester.location, 3L)
        } else {
            // tpa: requester va hacia target
            languageManager.send(target, "teleport.tpa.accepted-target", Placeholder.parsed("sender", requester.name))
            languageManager.send(requester, "teleport.tpa.accepted-sender", Placeholder.parsed("target", target.name))
            teleport(requester, target.location, 3L)
        }
    }

    fun denyTpa(target: Player) {
        // Denying consumes the request the same way accepting does.
        val req = tpaRequests.remove(target.uniqueId)
        if (req == null || req.isExpired()) {
            languageManager.send(target, "teleport.tpa.none")
            return
        }
        val requester = Bukkit.getPlayer(req.requester)
        
        // The requester may be offline, so the name falls back to a fixed word.
        languageManager.send(target, "teleport.tpa.denied-target", Placeholder.parsed("sender", requester?.name ?: "jugador"))
        if (requester != null && requester.isOnline) {
            languageManager.send(requester, "teleport.tpa.denied-sender", Placeholder.parsed("target", target.name))
        }
    }

    // ---- WARPS ----

    fun setWarp(warp: Warp) {
        // Memory is updated first, so the warp can be used at once, before the queued write has
        // run.
        warps[warp.name.lowercase()] = warp
        storage.executeAsync { conn ->
            val sql = "REPLACE INTO axocore_warps (name, world, x, y, z, yaw, pitch, permission, icon_material, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, warp.name)
                ps.setString(2, warp.world)
                ps.setDouble(3, warp.x)
                ps.setDouble(4, warp.y)
                ps.setDouble(5, warp.z)
                ps.setFloat(6, warp.yaw)
                ps.setFloat(7, warp.pitch)
                ps.setString(8, warp.permission)
                ps.setString(9, warp.iconMaterial)
                // created_at is set to the current time on every save, so overwriting a warp
                // resets it.
                ps.setLong(10, System.currentTimeMillis())
                ps.executeUpdate()
            }
        }
    }

    fun getWarp(name: String): Warp? {
        return warps[name.lowercase()]
    }

    fun deleteWarp(name: String): Boolean {
        // The DELETE is queued only when the warp existed in memory; a name missing from the cache
        // leaves the table untouched.
        if (warps.remove(name.lowercase()) != null) {
            storage.executeAsync { conn ->
                conn.prepareStatement("DELETE FROM axocore_warps WHERE LOWER(name) = ?").use { ps ->
                    ps.setString(1, name.lowercase())
                    // LOWER(name) lets the lowercased key match a name stored in mixed case.
                    ps.executeUpdate()
                }
            }
            return true
        }
        return false
    }

    /**
     * A live view of the map's keys: the names are lowercased, and the set changes as warps are
     * added or removed.
     */
    fun getWarpNames(): Set<String> = warps.keys

    // ---- SPAWN ----

    fun setSpawn(loc: Location) {
        spawnLocation = loc.clone()
        // The single row with id 'default' is overwritten on each call, so only the latest spawn
        // is stored.
        storage.executeAsync { conn ->
            val sql = "REPLACE INTO axocore_spawn (id, world, x, y, z, yaw, pitch) VALUES ('default', ?, ?, ?, ?, ?, ?)"
            // A Location without a world is saved under the name "world".
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, loc.world?.name ?: "world")
                ps.setDouble(2, loc.x)
                ps.setDouble(3, loc.y)
                ps.setDouble(4, loc.z)
                ps.setFloat(5, loc.yaw)
                ps.setFloat(6, loc.pitch)
                ps.executeUpdate()
            }
        }
    }

    // ---- INTERNOS ----

    private fun loadWarps() {
        // Rows are added to the map as they are read. An SQLException stops the loop and prints
        // the trace, and the warps already read stay in the map.
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axocore_warps")
                    while (rs.next()) {
                        val w = Warp(
                            name = rs.getString("name"),
                            world = rs.getString("world"),
                            x = rs.getDouble("x"),
                            y = rs.getDouble("y"),
                            z = rs.getDouble("z"),
                            yaw = rs.getFloat("yaw"),
                            pitch = rs.getFloat("pitch"),
                            permission = rs.getString("permission"),
                            iconMaterial = rs.getString("icon_material")
                        )
                        // The key is lowercased as in setWarp, so a later row whose name differs
                        // only in case replaces an earlier one.
                        warps[w.name.lowercase()] = w
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    private fun loadSpawn() {
        storage.executeAsync { conn ->
            try {
                conn.prepareStatement("SELECT * FROM axocore_spawn WHERE id = 'default'").use { ps ->
                    val rs = ps.executeQuery()
                    if (rs.next()) {
                        val worldName = rs.getString("world")
                        // If the saved world isn't loaded, spawnLocation is left null rather than
                        // set without a world.
                        val world = Bukkit.getWorld(worldName)
                        if (world != null) {
                            spawnLocation = Location(
                                world,
                                rs.getDouble("x"),
                                rs.getDouble("y"),
                                rs.getDouble("z"),
                                rs.getFloat("yaw"),
                                rs.getFloat("pitch")
                            )
                        }
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }
}
