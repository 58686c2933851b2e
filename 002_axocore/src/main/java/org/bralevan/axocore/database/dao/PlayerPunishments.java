/*
 * Stores punishment records in the player_punishments table through one caller-supplied JDBC
 * connection. Each method prepares its own statement. SQL errors are logged as warnings and
 * swallowed, so callers get a fallback value (the unsaved input, an empty Optional or a possibly
 * partial list) instead of an exception. Every read goes through mapRow. getActive and
 * getAllActive expire records lazily: rows whose isExpired is true are set inactive in the table
 * when they are queried and are then hidden. getHistory returns rows whatever their active state
 * or expiry.
 */
package org.bralevan.axocore.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.moderation.model.Punishment;
import org.bralevan.axocore.core.module.moderation.model.PunishmentType;

/**
 * DAO para bans/mutes/etc. de los jugadores.
 */
public final class PlayerPunishments {

    private final AxoCore plugin;
    /**
     * The connection is shared and is never closed here; only each statement and result set is
     * closed, through try-with-resources.
     */
    private final Connection connection;

    public PlayerPunishments(AxoCore plugin, Connection connection) {
        this.plugin = plugin;
        this.connection = connection;
    }

    /**
     * Inserts p and returns a copy that carries the database-generated id. If the insert fails or
     * no key comes back, p itself is returned, so its id stays whatever the caller passed.
     */
    public Punishment save(Punishment p) {
        String sql = """
                INSERT INTO player_punishments (target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, duration_seconds, expires_at, active, extra_data)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, p.targetUuid().toString());
            ps.setString(2, p.targetName());
            // A null staff uuid is stored as SQL null, and mapRow turns null or blank back into
            // null.
            ps.setString(3, p.staffUuid() == null ? null : p.staffUuid().toString());
            ps.setString(4, p.staffName());
            // The type is stored by enum constant name, and mapRow rebuilds it with valueOf.
            // Renaming a PunishmentType constant would therefore make valueOf throw on rows
            // already stored.
            ps.setString(5, p.type().name());
            ps.setString(6, p.reason());
            ps.setLong(7, p.createdAt());
            ps.setLong(8, p.durationSeconds());
            ps.setLong(9, p.expiresAt());
            // active is stored as the integer 1 or 0, and reads treat only 1 as true.
            ps.setInt(10, p.active() ? 1 : 0);
            ps.setString(11, p.extraData());
            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    return new Punishment(
                            id, p.targetUuid(), p.targetName(), p.staffUuid(), p.staffName(),
                            p.type(), p.reason(), p.createdAt(), p.durationSeconds(),
                            p.expiresAt(), p.active(), p.extraData()
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("No se pudo guardar la sancion para " + p.targetName() + ": " + e.getMessage());
        }
        return p;
    }

    /**
     * Deactivates every active row of this type for the target, so duplicate active rows are all
     * closed together.
     */
    public void deactivate(UUID targetUuid, PunishmentType type) {
        String sql = "UPDATE player_punishments SET active = 0 WHERE target_uuid = ? AND type = ? AND active = 1;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, targetUuid.toString());
            ps.setString(2, type.name());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("No se pudo desactivar la sancion de tipo " + type + " para " + targetUuid + ": " + e.getMessage());
        }
    }

    public void deactivateById(int id) {
        String sql = "UPDATE player_punishments SET active = 0 WHERE id = ?;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("No se pudo desactivar la sancion con ID " + id + ": " + e.getMessage());
        }
    }

    /**
     * Only the newest active row, the one with the highest id, is fetched and checked for expiry;
     * older active rows of the same type are not looked at.
     */
    public Optional<Punishment> getActive(UUID targetUuid, PunishmentType type) {
        String sql = """
                SELECT id, target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, duration_seconds, expires_at, active, extra_data
                FROM player_punishments
                WHERE target_uuid = ? AND type = ? AND active = 1
                ORDER BY id DESC LIMIT 1;
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, targetUuid.toString());
            ps.setString(2, type.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Punishment p = mapRow(rs);
                    // Revisar si ya expiro
                    if (p.isExpired()) {
                        // Stores the expiry so later queries skip the row. Empty is returned
                        // whether or not the update succeeds, because deactivateById only logs its
                        // own failures.
                        deactivateById(p.id());
                        return Optional.empty();
                    }
                    return Optional.of(p);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("No se pudo consultar la sancion activa de " + targetUuid + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Rows come oldest first by id. Each expired row triggers a separate UPDATE on the same
     * connection while the result set is still open.
     */
    public List<Punishment> getAllActive(PunishmentType type) {
        List<Punishment> list = new ArrayList<>();
        String sql = """
                SELECT id, target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, duration_seconds, expires_at, active, extra_data
                FROM player_punishments
                WHERE type = ? AND active = 1
                ORDER BY id ASC;
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, type.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Punishment p = mapRow(rs);
                    // Filtrar si ya se expiro en tiempo real
                    if (!p.isExpired()) {
                        list.add(p);
                    } else {
                        deactivateById(p.id());
                    }
                }
            }
        } catch (SQLException e) {
            // If an error comes mid-read, the rows already added stay in the returned list.
            plugin.getLogger().warning("No se pudieron cargar las sanciones activas de tipo " + type + ": " + e.getMessage());
        }
        return list;
    }

    public List<Punishment> getHistory(UUID targetUuid, int limit) {
        List<Punishment> list = new ArrayList<>();
        String sql = """
                SELECT id, target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, duration_seconds, expires_at, active, extra_data
                FROM player_punishments
                WHERE target_uuid = ?
                ORDER BY created_at DESC LIMIT ?;
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, targetUuid.toString());
            // The limit is clamped to at least 1, so a limit of 0 or -5 still returns up to one
            // row.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("No se pudo obtener el historial de sanciones de " + targetUuid + ": " + e.getMessage());
        }
        return list;
    }

    /**
     * Columns are read by name. A target_uuid that is not a valid UUID, or a type that names no
     * PunishmentType, throws IllegalArgumentException, which the callers' SQLException handlers do
     * not catch.
     */
    private Punishment mapRow(ResultSet rs) throws SQLException {
        int id = rs.getInt("id");
        UUID targetUuid = UUID.fromString(rs.getString("target_uuid"));
        String targetName = rs.getString("target_name");
        String staffUuidStr = rs.getString("staff_uuid");
        UUID staffUuid = staffUuidStr == null || staffUuidStr.isBlank() ? null : UUID.fromString(staffUuidStr);
        String staffName = rs.getString("staff_name");
        PunishmentType type = PunishmentType.valueOf(rs.getString("type"));
        String reason = rs.getString("reason");
        long createdAt = rs.getLong("created_at");
        long durationSeconds = rs.getLong("duration_seconds");
        long expiresAt = rs.getLong("expires_at");
        // Any stored value other than 1 reads as inactive.
        boolean active = rs.getInt("active") == 1;
        String extraData = rs.getString("extra_data");

        return new Punishment(
                id, targetUuid, targetName, staffUuid, staffName,
                type, reason, createdAt, durationSeconds, expiresAt, active, extraData
        );
    }
}
