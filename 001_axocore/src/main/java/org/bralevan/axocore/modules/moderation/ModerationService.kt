/*
 * Keeps bans, mutes, jails and jailed players in concurrent in-memory maps so checks can answer at
 * once, and mirrors each change into the axocore_punishments, axocore_jails and
 * axocore_jailed_players tables through blocks handed to storage.executeAsync. initialize must be
 * called first, because it queues the three loaders that fill the maps from those tables. Ban and
 * mute expiry is checked on load and again whenever isBanned or isMuted is asked, which then lifts
 * the sanction itself. Jail terms are lifted in bulk by expireJails. Releasing a jailed player
 * sends them back to the location saved at jailing time, or keeps it in pendingReturns until they
 * join again.
 */
package org.bralevan.axocore.modules.moderation

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component

import org.bralevan.axocore.core.database.StorageService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player

/**
 * Nothing is read from the database on construction; the maps stay empty until initialize's
 * loaders have run.
 */
class ModerationService(private val storage: StorageService) {

    // Memory caches for synchronous lookups
    private val activeBans = ConcurrentHashMap<UUID, Punishment>()
    /**
     * Both this map and activeBans hold at most one Punishment per target UUID, so a new ban or
     * mute overwrites the previous entry in memory instead of stacking.
     */
    private val activeMutes = ConcurrentHashMap<UUID, Punishment>()
    /**
     * Keyed by the jail name lowercased, so lookups ignore case, while the Jail value keeps the
     * name as typed, which is what gets written to and deleted from the table.
     */
    private val jails = ConcurrentHashMap<String, Jail>()
    /**
     * One record per jailed player, holding the jail name and the location to return to; isJailed
     * reports only whether a record is present.
     */
    private val jailedPlayers = ConcurrentHashMap<UUID, JailedPlayer>()
    /** Puntos de regreso de los liberados mientras estaban desconectados; se usan al volver a entrar. */
    private val pendingReturns = ConcurrentHashMap<UUID, Location>()

    fun initialize() {
        // Each loader fills its map from inside its storage.executeAsync block, so the maps are
        // filled when those blocks run, which need not be before this method returns.
        loadActivePunishments()
        loadJails()
        loadJailedPlayers()
    }

    // --- Bans ---

    fun isBanned(uuid: UUID): Pair<Boolean, Punishment?> {
        // The pair gives callers the punishment, and so the reason and expiry, along with the yes
        // or no answer.
        val ban = activeBans[uuid]
        if (ban == null) return false to null

        // A stale entry is removed on the first lookup after it runs out, which also marks its
        // rows inactive; this caller is told there is no ban.
        if (ban.isExpired()) {
            // Unban automatically
            unban(uuid, "Consola", "Expiración automática")
            return false to null
        }
        return true to ban
    }

    fun ban(
        targetUuid: UUID,
        targetName: String,
        staffUuid: UUID?,
        staffName: String,
        reason: String,
        durationSeconds: Long = 0
    ) {
        // A positive duration becomes an absolute time in milliseconds: 3600 seconds at now =
        // 1,000,000 ms gives expiresAt = 4,600,000 and type TEMPBAN. Zero or a negative duration
        // stores 0L and type BAN.
        val expiresAt = if (durationSeconds > 0) System.currentTimeMillis() + (durationSeconds * 1000) else 0L
        val type = if (durationSeconds > 0) PunishmentType.TEMPBAN else PunishmentType.BAN
        
        val punishment = Punishment(
            targetUuid = targetUuid,
            targetName = targetName,
            staffUuid = staffUuid,
            staffName = staffName,
            type = type,
            reason = reason,
            expiresAt = expiresAt
        )

        // The cache is updated before the row is queued, so lookups see the ban at once; each call
        // inserts a new active row even if the player already had one.
        activeBans[targetUuid] = punishment
        savePunishmentAsync(punishment)

        // Kick if online
        val player = Bukkit.getPlayer(targetUuid)
        // Only a player online on this server is kicked; for anyone else the ban is only recorded.
        if (player != null) {
            // The kick is run through the player's own scheduler instead of inline, and the !!
            // makes this throw if no plugin named AxoCore is registered.
            player.scheduler.run(Bukkit.getPluginManager().getPlugin("AxoCore")!!, {
                player.kick(Component.text("§cHas sido sancionado del servidor.\n§7Razón: §f$reason"))
            }, null)
        }
    }

    /**
     * The result only says whether the cache held a ban; the UPDATE runs in every case, closing
     * each active BAN or TEMPBAN row for the target even when memory had none.
     */
    fun unban(targetUuid: UUID, staffName: String, reason: String = "Perdón"): Boolean {
        val removed = activeBans.remove(targetUuid)
        
        // Mark as inactive in database
        storage.executeAsync { conn ->
            val sql = "UPDATE axocore_punishments SET active = 0 WHERE target_uuid = ? AND (type = 'BAN' OR type = 'TEMPBAN') AND active = 1"
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, targetUuid.toString())
                stmt.executeUpdate()
            }
        }
        return removed != null
    }

    // --- Mutes ---

    fun isMuted(uuid: UUID): Pair<Boolean, Punishment?> {
        val mute = activeMutes[uuid]
        if (mute == null) return false to null

        // Expired mutes are lifted on lookup the same way as bans, through unmute, so their rows
        // are marked inactive as well.
        if (mute.isExpired()) {
            unmute(uuid, "Consola")
            return false to null
        }
        return true to mute
    }

    /**
     * Uses the same expiry and type rule as ban, giving TEMPMUTE or MUTE; unlike ban, nothing is
     * done to an online player, the mute acts only where isMuted is consulted.
     */
    fun mute(
        targetUuid: UUID,
        targetName: String,
        staffUuid: UUID?,
        staffName: String,
        reason: String,
        durationSeconds: Long = 0
    ) {
        val expiresAt = if (durationSeconds > 0) System.currentTimeMillis() + (durationSeconds * 1000) else 0L
        val type = if (durationSeconds > 0) PunishmentType.TEMPMUTE else PunishmentType.MUTE
        
        val punishment = Punishment(
            targetUuid = targetUuid,
            targetName = targetName,
            staffUuid = staffUuid,
            staffName = staffName,
            type = type,
            reason = reason,
            expiresAt = expiresAt
        )

        activeMutes[targetUuid] = punishment
        savePunishmentAsync(punishment)
    }

    /**
     * Returns true only if the cache held a mute; the statement closes all active MUTE and
     * TEMPMUTE rows for the target regardless.
     */
    fun unmute(targetUuid: UUID, staffName: String): Boolean {
        val removed = activeMutes.remove(targetUuid)
        
        storage.executeAsync { conn ->
            val sql = "UPDATE axocore_punishments SET active = 0 WHERE target_uuid = ? AND (type = 'MUTE' OR type = 'TEMPMUTE') AND active = 1"
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, targetUuid.toString())
                stmt.executeUpdate()
            }
        }
        return removed != null
    }

    // --- Jails ---

    fun createJail(jail: Jail) {
        // A name that already exists in any letter case replaces the cached jail; the row is
        // written with REPLACE INTO and the current time as created_at.
        jails[jail.name.lowercase()] = jail
        storage.executeAsync { conn ->
            val sql = "REPLACE INTO axocore_jails (name, world, x, y, z, yaw, pitch, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, jail.name)
                stmt.setString(2, jail.world)
                stmt.setDouble(3, jail.x)
                stmt.setDouble(4, jail.y)
                stmt.setDouble(5, jail.z)
                stmt.setFloat(6, jail.yaw)
                stmt.setFloat(7, jail.pitch)
                stmt.setLong(8, System.currentTimeMillis())
                stmt.executeUpdate()
            }
        }
    }

    fun getJail(name: String): Jail? {
        return jails[name.lowercase()]
    }

    fun getJails(): Collection<Jail> = jails.values

    /** Borra la cárcel; false si no existe. Los jugadores que estén en ella siguen encarcelados. */
    fun deleteJail(name: String): Boolean {
        // The lookup ignores case, but the DELETE uses the stored name, matching the row as
        // createJail wrote it or as it was loaded.
        val jail = jails.remove(name.lowercase()) ?: return false
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axocore_jails WHERE name = ?").use { stmt ->
                stmt.setString(1, jail.name)
                stmt.executeUpdate()
            }
        }
        return true
    }

    /**
     * Returns false and changes nothing if the jail is unknown or its world is not loaded on this
     * server; otherwise the player is recorded, moved and saved, and the result is true.
     */
    fun jailPlayer(player: Player, jailName: String, staffName: String, reason: String, seconds: Long = 0): Boolean {
        val jail = getJail(jailName) ?: return false
        val world = Bukkit.getWorld(jail.world) ?: return false
        val loc = Location(world, jail.x, jail.y, jail.z, jail.yaw, jail.pitch)
        
        // Previous location, captured before teleporting
        val prevLoc: Location = player.location
        val now = System.currentTimeMillis()
        // Seconds become an absolute expiresAt as in ban, 0L when seconds is not positive;
        // jailedAt and expiresAt come from one shared now.
        val jailed = JailedPlayer(player.uniqueId, jail.name, staffName, reason, now,
            if (seconds > 0) now + (seconds * 1000) else 0L, prevLoc)

        // The record is stored before the teleport, whose result is not awaited, so isJailed is
        // true at once even while the teleport is pending.
        jailedPlayers[player.uniqueId] = jailed
        
        // Teleport to jail cell
        player.teleportAsync(loc)
        
        storage.executeAsync { conn ->
            val sql = """
                REPLACE INTO axocore_jailed_players (uuid, jail_name, staff_name, reason, jailed_at, expires_at, prev_world, prev_x, prev_y, prev_z, prev_yaw, prev_pitch)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, player.uniqueId.toString())
                stmt.setString(2, jail.name)
                stmt.setString(3, staffName)
                stmt.setString(4, reason)
                stmt.setLong(5, jailed.jailedAt)
                stmt.setLong(6, jailed.expiresAt)
                // A location with a null world is stored under the world name world; the
                // coordinates are written as they are.
                stmt.setString(7, prevLoc.world?.name ?: "world")
                stmt.setDouble(8, prevLoc.x)
                stmt.setDouble(9, prevLoc.y)
                stmt.setDouble(10, prevLoc.z)
                stmt.setFloat(11, prevLoc.yaw)
                stmt.setFloat(12, prevLoc.pitch)
                stmt.executeUpdate()
            }
        }
        
        return true
    }

    fun unjailPlayer(uuid: UUID): Boolean {
        // Drops the record and sends the player back to where it was before the jail: an online
        // player at once, an offline one at the next join.
        val jailed = jailedPlayers.remove(uuid)
        // teleportAsync returns a future, not null, so the Elvis branch runs only when getPlayer
        // finds no online player; a record without a previous location leads to neither.
        jailed?.previousLocation?.let { loc -> Bukkit.getPlayer(uuid)?.teleportAsync(loc) ?: pendingReturns.put(uuid, loc) }
        
        // The DELETE runs even when memory had no record, which clears any leftover row for that
        // UUID.
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axocore_jailed_players WHERE uuid = ?").use { stmt ->
                stmt.setString(1, uuid.toString())
                stmt.executeUpdate()
            }
        }
        return jailed != null
    }

    fun isJailed(uuid: UUID): Boolean {
        return jailedPlayers.containsKey(uuid)
    }

    fun getJailInfo(uuid: UUID): JailedPlayer? = jailedPlayers[uuid]

    /** Devuelve y olvida el punto de regreso pendiente de un jugador liberado sin conexión. */
    fun takePendingReturn(uuid: UUID): Location? = pendingReturns.remove(uuid)

    /** Libera a los jugadores cuya condena ha vencido y devuelve sus UUID. */
    fun expireJails(): List<UUID> {
        // The expired UUIDs are collected into a list first and unjailed afterwards, so the map is
        // not changed while it is being filtered; each one gets its return teleport or pending
        // return through unjailPlayer.
        val expired = jailedPlayers.values.filter { it.isExpired() }.map { it.uuid }
        expired.forEach { unjailPlayer(it) }
        return expired
    }

    // --- Loading & Query Helpers ---

    private fun savePunishmentAsync(p: Punishment) {
        // Every save is an INSERT with active fixed to 1; rows are switched off only by the
        // UPDATEs in unban and unmute.
        storage.executeAsync { conn ->
            val sql = """
                INSERT INTO axocore_punishments (target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, expires_at, active)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)
            """.trimIndent()
            conn.prepareStatement(sql).use { stmt ->
                stmt.setString(1, p.targetUuid.toString())
                stmt.setString(2, p.targetName)
                // A null staffUuid is written as SQL NULL and is read back as null by
                // loadActivePunishments.
                stmt.setString(3, p.staffUuid?.toString())
                stmt.setString(4, p.staffName)
                // The enum name is stored as text, which loadActivePunishments turns back into the
                // type with valueOf.
                stmt.setString(5, p.type.name)
                stmt.setString(6, p.reason)
                stmt.setLong(7, p.createdAt)
                stmt.setLong(8, p.expiresAt)
                stmt.executeUpdate()
            }
        }
    }

    private fun loadActivePunishments() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axocore_punishments WHERE active = 1")
                    while (rs.next()) {
                        val type = PunishmentType.valueOf(rs.getString("type"))
                        val p = Punishment(
                            id = rs.getInt("id"),
                            targetUuid = UUID.fromString(rs.getString("target_uuid")),
                            targetName = rs.getString("target_name"),
                            staffUuid = rs.getString("staff_uuid")?.let { UUID.fromString(it) },
                            staffName = rs.getString("staff_name"),
                            type = type,
                            reason = rs.getString("reason"),
                            createdAt = rs.getLong("created_at"),
                            expiresAt = rs.getLong("expires_at"),
                            active = rs.getBoolean("active")
                        )
                        // Rows still marked active but already expired are left out of the caches;
                        // their active flag in the table is not changed here.
                        if (!p.isExpired()) {
                            // The type column picks the cache; if one target has several active
                            // rows of a kind, the row read last wins.
                            if (type == PunishmentType.BAN || type == PunishmentType.TEMPBAN) {
                                activeBans[p.targetUuid] = p
                            } else if (type == PunishmentType.MUTE || type == PunishmentType.TEMPMUTE) {
                                activeMutes[p.targetUuid] = p
                            }
                        }
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    private fun loadJails() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axocore_jails")
                    while (rs.next()) {
                        val j = Jail(
                            name = rs.getString("name"),
                            world = rs.getString("world"),
                            x = rs.getDouble("x"),
                            y = rs.getDouble("y"),
                            z = rs.getDouble("z"),
                            yaw = rs.getFloat("yaw"),
                            pitch = rs.getFloat("pitch")
                        )
                        // Uses the same lowercase key as createJail, so loaded jails are found by
                        // getJail in any case.
                        jails[j.name.lowercase()] = j
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    private fun loadJailedPlayers() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axocore_jailed_players")
                    while (rs.next()) {
                        val uuid = UUID.fromString(rs.getString("uuid"))
                        // If prev_world is null or that world is not loaded, previousLocation
                        // stays null and unjailPlayer will not move the player on release.
                        val prevWorld = rs.getString("prev_world")?.let { Bukkit.getWorld(it) }
                        jailedPlayers[uuid] = JailedPlayer(
                            uuid = uuid,
                            jailName = rs.getString("jail_name"),
                            staffName = rs.getString("staff_name"),
                            reason = rs.getString("reason"),
                            jailedAt = rs.getLong("jailed_at"),
                            expiresAt = rs.getLong("expires_at"),
                            previousLocation = prevWorld?.let {
                                Location(it, rs.getDouble("prev_x"), rs.getDouble("prev_y"), rs.getDouble("prev_z"),
                                    rs.getFloat("prev_yaw"), rs.getFloat("prev_pitch"))
                            }
                        )
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }
}
