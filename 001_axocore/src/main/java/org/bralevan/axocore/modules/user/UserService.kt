package org.bralevan.axocore.modules.user

import java.sql.Connection
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axocore.AxoCore
import org.bralevan.axocore.core.database.StorageService
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Servicio de perfiles de jugador sobre la tabla `axocore_players`.
 * Mantiene en caché los perfiles de los jugadores conectados (y de los desconectados que se
 * consultan, por ejemplo para la economía). Los bloqueos (`ignoredUsers`) se leen de
 * `axocore_blocks` junto al perfil; los guarda el BlockManager.
 */
class UserService(val storage: StorageService) {

    private val profiles = ConcurrentHashMap<UUID, UserProfile>()

    /**
     * Carga el perfil de forma asíncrona (o lo crea si no existe) y ejecuta el callback en el
     * hilo principal, porque el callback toca al jugador.
     */
    fun loadProfile(uuid: UUID, name: String, callback: (UserProfile) -> Unit) {
        profiles[uuid]?.let {
            it.name = name
            callback(it)
            return
        }
        storage.executeAsync { conn ->
            val profile = profiles[uuid] ?: cache(readOrCreate(conn, uuid, name))
            profile.name = name
            Bukkit.getScheduler().runTask(AxoCore.instance, Runnable { callback(profile) })
        }
    }

    /** Guarda el perfil y lo saca de la caché. */
    fun unloadProfile(uuid: UUID) {
        val profile = profiles.remove(uuid) ?: return
        profile.lastSeen = System.currentTimeMillis()
        saveProfile(profile, async = true)
    }

    /** Perfil en caché, o null si no está cargado. */
    fun getProfile(uuid: UUID): UserProfile? = profiles[uuid]

    /**
     * Perfil del jugador; si aún no está cargado (por ejemplo, jugadores conectados al activar el
     * plugin) se carga de forma síncrona.
     */
    fun getProfile(player: Player): UserProfile = getOrLoadProfile(player.uniqueId, player.name)

    /**
     * Perfil en caché o, si no lo está, leído de la base de datos de forma síncrona (creado si no
     * existe). Sirve para jugadores desconectados.
     */
    fun getOrLoadProfile(uuid: UUID, name: String? = null): UserProfile {
        profiles[uuid]?.let { return it }
        // A failed read throws: a blank profile would later overwrite the stored row.
        return storage.getConnection().use { conn -> cache(readOrCreate(conn, uuid, name)) }
    }

    fun saveProfile(profile: UserProfile, async: Boolean) {
        save(listOf(profile), async)
    }

    /** Guarda todos los perfiles en caché; con `async = false` escribe en este mismo hilo. */
    fun saveAll(async: Boolean) {
        save(profiles.values.toList(), async)
    }

    // ---- INTERNOS ----

    /** Si otro hilo ya cargó el perfil, se conserva el que está en caché. */
    private fun cache(profile: UserProfile): UserProfile = profiles.putIfAbsent(profile.uuid, profile) ?: profile

    private fun save(list: List<UserProfile>, async: Boolean) {
        if (list.isEmpty()) return
        if (async) {
            storage.executeAsync { conn -> list.forEach { write(conn, it) } }
            return
        }
        try {
            storage.getConnection().use { conn -> list.forEach { write(conn, it) } }
        } catch (e: SQLException) {
            AxoCore.instance.logger.severe("Error guardando perfiles de jugador: ${e.message}")
        }
    }

    /** Nombre de un jugador del que solo se conoce el UUID. */
    private fun nameOf(uuid: UUID): String = Bukkit.getOfflinePlayer(uuid).name ?: uuid.toString().substring(0, 8)

    /** Sin nombre dado se conserva el guardado. */
    private fun readOrCreate(conn: Connection, uuid: UUID, name: String?): UserProfile {
        val profile = conn.prepareStatement("SELECT * FROM axocore_players WHERE uuid = ?").use { ps ->
            ps.setString(1, uuid.toString())
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else UserProfile(
                    uuid = uuid,
                    name = name ?: rs.getString("name"),
                    balance = rs.getDouble("balance"),
                    walkSpeed = rs.getFloat("walk_speed"),
                    flySpeed = rs.getFloat("fly_speed"),
                    godMode = rs.getBoolean("god_mode"),
                    flyMode = rs.getBoolean("fly_mode"),
                    chatEnabled = rs.getBoolean("chat_enabled"),
                    pmEnabled = rs.getBoolean("pm_enabled"),
                    mentionsEnabled = rs.getBoolean("mentions_enabled"),
                    socialSpyEnabled = rs.getBoolean("socialspy_enabled"),
                    payEnabled = rs.getBoolean("pay_enabled"),
                    teleportEnabled = rs.getBoolean("teleport_enabled"),
                    announcementsEnabled = rs.getBoolean("announcements_enabled"),
                    nickname = rs.getString("nickname"),
                    lastSeen = rs.getLong("last_seen"),
                    createdAt = rs.getLong("created_at")
                )
            }
        }
        if (profile == null) {
            // Jugador nuevo: se escribe la fila con los valores por defecto
            return UserProfile(uuid, name ?: nameOf(uuid)).also { write(conn, it) }
        }
        profile.ignoredUsers.addAll(readBlocked(conn, uuid))
        return profile
    }

    /** Jugadores que `uuid` tiene bloqueados, leídos de `axocore_blocks`. */
    fun readBlocked(conn: Connection, uuid: UUID): Set<UUID> {
        val blocked = mutableSetOf<UUID>()
        conn.prepareStatement("SELECT blocked_uuid FROM axocore_blocks WHERE uuid = ?").use { ps ->
            ps.setString(1, uuid.toString())
            ps.executeQuery().use { rs ->
                while (rs.next()) blocked.add(UUID.fromString(rs.getString("blocked_uuid")))
            }
        }
        return blocked
    }

    private fun write(conn: Connection, p: UserProfile) {
        val sql = "REPLACE INTO axocore_players (uuid, name, balance, walk_speed, fly_speed, god_mode, fly_mode, " +
            "chat_enabled, pm_enabled, mentions_enabled, socialspy_enabled, pay_enabled, teleport_enabled, " +
            "announcements_enabled, nickname, last_seen, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        conn.prepareStatement(sql).use { ps ->
            ps.setString(1, p.uuid.toString())
            ps.setString(2, p.name)
            ps.setDouble(3, p.balance)
            ps.setFloat(4, p.walkSpeed)
            ps.setFloat(5, p.flySpeed)
            ps.setBoolean(6, p.godMode)
            ps.setBoolean(7, p.flyMode)
            ps.setBoolean(8, p.chatEnabled)
            ps.setBoolean(9, p.pmEnabled)
            ps.setBoolean(10, p.mentionsEnabled)
            ps.setBoolean(11, p.socialSpyEnabled)
            ps.setBoolean(12, p.payEnabled)
            ps.setBoolean(13, p.teleportEnabled)
            ps.setBoolean(14, p.announcementsEnabled)
            ps.setString(15, p.nickname)
            ps.setLong(16, p.lastSeen)
            ps.setLong(17, p.createdAt)
            ps.executeUpdate()
        }
    }
}
