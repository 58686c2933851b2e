/*
 * Applies and lifts bans, mutes and jails for players named by staff. Each punishment is stored
 * through the plugin's database, and every outcome comes back as a Result instead of an exception.
 * Mutes and jails are also held in in-memory maps keyed by target UUID. loadData fills these maps,
 * getActiveMute and getActiveJail read them with a database fallback, and tickExpirations prunes
 * them; bans are read from the database each time. Jail destinations sit in a map keyed by
 * lowercased name. Kick screens, placeholders and broadcasts are handed to a PunishmentFormatter.
 */
package org.bralevan.axocore.core.module.moderation;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.moderation.model.JailLocation;
import org.bralevan.axocore.core.module.moderation.model.Punishment;
import org.bralevan.axocore.core.module.moderation.model.PunishmentType;
import org.bralevan.axocore.util.MessageUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ModerationService {

    /**
     * Outcome of a moderation action. On SUCCESS, punishment holds the saved or lifted record and
     * detail is null. On failure, punishment is null and detail carries the input that could not
     * be resolved (the player or jail name), or null.
     */
    public record Result(Status status, Punishment punishment, String detail) {
        public enum Status {
            SUCCESS,
            PLAYER_NOT_FOUND,
            CANNOT_PUNISH_SELF,
            HAS_BYPASS,
            ALREADY_PUNISHED,
            NOT_PUNISHED,
            JAIL_NOT_FOUND,
            ERROR
        }

        public static Result success(Punishment p) {
            return new Result(Status.SUCCESS, p, null);
        }

        public static Result fail(Status status, String detail) {
            return new Result(status, null, detail);
        }
    }

    private final AxoCore plugin;
    /**
     * Keyed by the lowercased name so lookups ignore letter case, while each JailLocation keeps
     * the name as it was typed.
     */
    private final Map<String, JailLocation> jails = new ConcurrentHashMap<>();
    /**
     * Cache of mutes per target UUID. An entry can outlive its expiry until getActiveMute or
     * tickExpirations notices and removes it.
     */
    private final Map<UUID, Punishment> activeMutes = new ConcurrentHashMap<>();
    /**
     * Cache of jails per target UUID, kept current the same way as activeMutes.
     */
    private final Map<UUID, Punishment> activeJails = new ConcurrentHashMap<>();
    private final PunishmentFormatter formatter;

    public ModerationService(AxoCore plugin) {
        this.plugin = plugin;
        this.formatter = new PunishmentFormatter(plugin);
    }

    /**
     * Clears all three maps before refilling them from the database, so entries deleted from
     * storage do not survive a reload. If two active rows of one type exist for the same UUID, the
     * one iterated last wins.
     */
    public void loadData() {
        jails.clear();
        activeMutes.clear();
        activeJails.clear();
        jails.putAll(plugin.database().jails().loadAllJails());
        for (Punishment p : plugin.database().punishments().getAllActive(PunishmentType.MUTE)) {
            activeMutes.put(p.targetUuid(), p);
        }
        for (Punishment p : plugin.database().punishments().getAllActive(PunishmentType.JAIL)) {
            activeJails.put(p.targetUuid(), p);
        }
    }

    /**
     * Checks for an online player with exactly this name first, then falls back to stored player
     * records. Returns null for null or blank input, or when neither source knows the name.
     */
    public UUID resolveUuid(String name) {
        if (name == null || name.isBlank()) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        return plugin.database().records().uuidFromName(name);
    }

    /**
     * Returns the stored name for the UUID so messages use it rather than the casing staff typed.
     * Returns fallback when the UUID is null or no record exists.
     */
    public String resolveName(UUID uuid, String fallback) {
        if (uuid == null) return fallback;
        String name = plugin.database().records().getName(uuid);
        return name != null ? name : fallback;
    }

    // --- BANS ---

    public Result ban(CommandSender staff, String targetName, String reason, long durationSeconds) {
        // Checks run in this order: unknown name, a player banning themself, then the bypass
        // permission. The permission is only read from online targets, so it cannot block a ban on
        // an offline player. The self check never matches when the sender is the console.
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);
        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        String realName = onlineTarget != null ? onlineTarget.getName() : resolveName(targetUuid, targetName);

        if (staff instanceof Player staffPlayer && staffPlayer.getUniqueId().equals(targetUuid)) {
            return Result.fail(Result.Status.CANNOT_PUNISH_SELF, null);
        }
        if (onlineTarget != null && onlineTarget.hasPermission("axocore.ban.bypass")) {
            return Result.fail(Result.Status.HAS_BYPASS, null);
        }

        long now = System.currentTimeMillis();
        // A duration of zero or less is permanent and stores expiresAt as 0. Otherwise seconds
        // become milliseconds: 3600 s at now = 1,000,000 ms gives expiresAt = 4,600,000 ms.
        long expiresAt = durationSeconds > 0 ? now + (durationSeconds * 1000L) : 0;
        // A staff UUID exists only for player senders; console bans store a null staff UUID
        // alongside the sender's name.
        UUID staffUuid = staff instanceof Player p ? p.getUniqueId() : null;
        String staffName = staff.getName();
        // Missing or blank reasons are replaced with a fixed default text; any other reason is
        // trimmed.
        String finalReason = (reason != null && !reason.isBlank()) ? reason.trim() : "No especificada";

        // Existing active bans for the target are deactivated before the new record is saved, so
        // the new ban takes their place instead of sitting beside them.
        plugin.database().punishments().deactivate(targetUuid, PunishmentType.BAN);
        Punishment punishment = new Punishment(0, targetUuid, realName, staffUuid, staffName, PunishmentType.BAN, finalReason, now, durationSeconds, expiresAt, true, null);
        // The record returned by save is the one kept for the kick, broadcast and result.
        punishment = plugin.database().punishments().save(punishment);

        if (onlineTarget != null && onlineTarget.isOnline()) {
            Punishment finalPunishment = punishment;
            // The kick runs as a task tied to the target entity. Online status is checked again
            // inside because the player may leave before the task runs; the ban is already saved
            // either way.
            plugin.scheduler().runEntityTask(onlineTarget, () -> {
                if (onlineTarget.isOnline()) {
                    onlineTarget.kick(buildBanKickComponent(finalPunishment));
                }
            });
        }

        // The formatter turns "ban" into the ban or tempban broadcast key depending on permanence.
        broadcastPunishment("ban", punishment);
        return Result.success(punishment);
    }

    public Result unban(CommandSender staff, String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);

        // Reads the active ban straight from the database; unlike checkBan, this does not expire
        // it first.
        Optional<Punishment> activeBan = plugin.database().punishments().getActive(targetUuid, PunishmentType.BAN);
        if (activeBan.isEmpty()) return Result.fail(Result.Status.NOT_PUNISHED, null);

        plugin.database().punishments().deactivate(targetUuid, PunishmentType.BAN);
        String realName = resolveName(targetUuid, targetName);

        // Only the staff sender is told; unban sends no broadcast and no message to the target.
        Map<String, String> placeholders = Map.of("player", realName, "staff", staff.getName());
        MessageUtil.send(staff, "moderation.unban.success", placeholders);
        // Returns the ban as it was read before deactivation.
        return Result.success(activeBan.get());
    }

    public Optional<Punishment> getBanInfo(String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Optional.empty();
        return checkBan(targetUuid);
    }

    /**
     * Expires bans lazily. An active row already past its expiry is deactivated by id and reported
     * as empty, so callers treat it exactly like a lifted ban.
     */
    public Optional<Punishment> checkBan(UUID targetUuid) {
        Optional<Punishment> opt = plugin.database().punishments().getActive(targetUuid, PunishmentType.BAN);
        if (opt.isPresent() && opt.get().isExpired()) {
            plugin.database().punishments().deactivateById(opt.get().id());
            return Optional.empty();
        }
        return opt;
    }

    // --- MUTES ---

    public Result mute(CommandSender staff, String targetName, String reason, long durationSeconds) {
        // Follows the same steps and check order as ban, with the mute bypass permission. It also
        // updates activeMutes and messages the target directly instead of kicking them.
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);
        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        String realName = onlineTarget != null ? onlineTarget.getName() : resolveName(targetUuid, targetName);

        if (staff instanceof Player staffPlayer && staffPlayer.getUniqueId().equals(targetUuid)) {
            return Result.fail(Result.Status.CANNOT_PUNISH_SELF, null);
        }
        if (onlineTarget != null && onlineTarget.hasPermission("axocore.mute.bypass")) {
            return Result.fail(Result.Status.HAS_BYPASS, null);
        }

        long now = System.currentTimeMillis();
        long expiresAt = durationSeconds > 0 ? now + (durationSeconds * 1000L) : 0;
        UUID staffUuid = staff instanceof Player p ? p.getUniqueId() : null;
        String staffName = staff.getName();
        String finalReason = (reason != null && !reason.isBlank()) ? reason.trim() : "No especificada";

        plugin.database().punishments().deactivate(targetUuid, PunishmentType.MUTE);
        Punishment punishment = new Punishment(0, targetUuid, realName, staffUuid, staffName, PunishmentType.MUTE, finalReason, now, durationSeconds, expiresAt, true, null);
        punishment = plugin.database().punishments().save(punishment);
        // Updated only after the save so the cache holds the stored record. Putting the new entry
        // also replaces any earlier mute cached for this target.
        activeMutes.put(targetUuid, punishment);

        if (onlineTarget != null && onlineTarget.isOnline()) {
            Map<String, String> ph = placeholders(punishment);
            // Permanent and timed mutes use different message keys for the target's notice.
            String msgKey = punishment.isPermanent() ? "moderation.mute.target-muted" : "moderation.tempmute.target-muted";
            MessageUtil.send(onlineTarget, msgKey, ph);
        }

        broadcastPunishment("mute", punishment);
        return Result.success(punishment);
    }

    public Result unmute(CommandSender staff, String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);

        // Goes through getActiveMute, so an expired mute counts as not muted and is deactivated on
        // the way.
        Punishment active = getActiveMute(targetUuid);
        if (active == null) return Result.fail(Result.Status.NOT_PUNISHED, null);

        plugin.database().punishments().deactivate(targetUuid, PunishmentType.MUTE);
        // The cache entry must go too. getActiveMute checks the cache before the database, so a
        // leftover entry would keep the player muted.
        activeMutes.remove(targetUuid);
        String realName = resolveName(targetUuid, targetName);

        // The same placeholder map is reused for the target's notice below.
        Map<String, String> ph = Map.of("player", realName, "staff", staff.getName());
        MessageUtil.send(staff, "moderation.unmute.success", ph);

        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            MessageUtil.send(onlineTarget, "moderation.unmute.target-unmuted", ph);
        }
        return Result.success(active);
    }

    public Optional<Punishment> getMuteInfo(String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Optional.empty();
        Punishment p = getActiveMute(targetUuid);
        return Optional.ofNullable(p);
    }

    /**
     * Looks in the cache first, then the database. A database hit that has not expired is cached
     * and returned. An expired mute found in either place is deactivated by id, dropped from the
     * cache, and reported as null. Returns null when no mute exists.
     */
    public Punishment getActiveMute(UUID uuid) {
        Punishment p = activeMutes.get(uuid);
        if (p == null) {
            Optional<Punishment> opt = plugin.database().punishments().getActive(uuid, PunishmentType.MUTE);
            if (opt.isPresent()) {
                p = opt.get();
                if (p.isExpired()) {
                    plugin.database().punishments().deactivateById(p.id());
                    return null;
                }
                activeMutes.put(uuid, p);
            }
        } else if (p.isExpired()) {
            plugin.database().punishments().deactivateById(p.id());
            activeMutes.remove(uuid);
            return null;
        }
        return p;
    }

    // --- JAILS ---

    public boolean createJail(CommandSender sender, String jailName, Location loc) {
        // Always returns true. A jail with the same name in any letter case is overwritten in the
        // map. The creation time is stored in seconds, while punishments use milliseconds.
        String key = jailName.toLowerCase(Locale.ROOT);
        JailLocation jail = new JailLocation(jailName, loc, System.currentTimeMillis() / 1000L);
        jails.put(key, jail);
        plugin.database().jails().saveJail(jailName, loc);
        return true;
    }

    public boolean deleteJail(CommandSender sender, String jailName) {
        String key = jailName.toLowerCase(Locale.ROOT);
        // Returns false for an unknown name without touching the database. The database call
        // receives the name as typed, not the lowercased key.
        if (!jails.containsKey(key)) return false;
        jails.remove(key);
        plugin.database().jails().deleteJail(jailName);
        return true;
    }

    public Map<String, JailLocation> getJails() {
        // Read-only view that reflects later creates and deletes, not a snapshot.
        return Collections.unmodifiableMap(jails);
    }

    public JailLocation getJail(String name) {
        if (name == null) return null;
        // A null name returns null instead of failing on toLowerCase.
        return jails.get(name.toLowerCase(Locale.ROOT));
    }

    public Result jail(CommandSender staff, String targetName, String jailName, String reason, long durationSeconds) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);

        // The jail is looked up before the self and bypass checks, so an unknown jail name fails
        // with JAIL_NOT_FOUND for any target.
        JailLocation jailLoc = getJail(jailName);
        if (jailLoc == null) return Result.fail(Result.Status.JAIL_NOT_FOUND, jailName);

        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        String realName = onlineTarget != null ? onlineTarget.getName() : resolveName(targetUuid, targetName);

        if (staff instanceof Player staffPlayer && staffPlayer.getUniqueId().equals(targetUuid)) {
            return Result.fail(Result.Status.CANNOT_PUNISH_SELF, null);
        }
        if (onlineTarget != null && onlineTarget.hasPermission("axocore.jail.bypass")) {
            return Result.fail(Result.Status.HAS_BYPASS, null);
        }

        long now = System.currentTimeMillis();
        long expiresAt = durationSeconds > 0 ? now + (durationSeconds * 1000L) : 0;
        UUID staffUuid = staff instanceof Player p ? p.getUniqueId() : null;
        String staffName = staff.getName();
        String finalReason = (reason != null && !reason.isBlank()) ? reason.trim() : "No especificada";

        // The return spot is saved only for online targets who are not already jailed, so moving a
        // jailed player to another jail keeps their original location. This must run before
        // activeJails is updated below; after that, the check would always find a jail.
        if (onlineTarget != null && onlineTarget.isOnline() && getActiveJail(targetUuid) == null) {
            plugin.database().jails().saveJailedPlayer(targetUuid, jailLoc.name(), onlineTarget.getLocation());
        }

        plugin.database().punishments().deactivate(targetUuid, PunishmentType.JAIL);
        // The jail's name goes into the record's last field, which the formatter exposes as the
        // %jail% placeholder.
        Punishment punishment = new Punishment(0, targetUuid, realName, staffUuid, staffName, PunishmentType.JAIL, finalReason, now, durationSeconds, expiresAt, true, jailLoc.name());
        Punishment savedPunishment = plugin.database().punishments().save(punishment);
        activeJails.put(targetUuid, savedPunishment);

        if (onlineTarget != null && onlineTarget.isOnline()) {
            // The teleport and the notice run in a task tied to the target entity, after the
            // punishment has been saved and cached.
            plugin.scheduler().runEntityTask(onlineTarget, () -> {
                onlineTarget.teleportAsync(jailLoc.location());
                Map<String, String> ph = placeholders(savedPunishment);
                String msgKey = savedPunishment.isPermanent() ? "moderation.jail.target-jailed" : "moderation.tempjail.target-jailed";
                MessageUtil.send(onlineTarget, msgKey, ph);
            });
        }

        broadcastPunishment("jail", savedPunishment);
        return Result.success(savedPunishment);
    }

    public Result unjail(CommandSender staff, String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Result.fail(Result.Status.PLAYER_NOT_FOUND, targetName);

        // Uses getActiveJail, so an expired jail reports NOT_PUNISHED and is deactivated here.
        Punishment active = getActiveJail(targetUuid);
        if (active == null) return Result.fail(Result.Status.NOT_PUNISHED, null);

        plugin.database().punishments().deactivate(targetUuid, PunishmentType.JAIL);
        activeJails.remove(targetUuid);
        // The previous location is read before the jailed-player row is removed, since removing
        // the row first would lose it.
        Location prevLoc = plugin.database().jails().loadJailedPlayerPrevLocation(targetUuid);
        plugin.database().jails().removeJailedPlayer(targetUuid);

        String realName = resolveName(targetUuid, targetName);
        Map<String, String> ph = Map.of("player", realName, "staff", staff.getName());
        MessageUtil.send(staff, "moderation.unjail.success", ph);

        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            plugin.scheduler().runEntityTask(onlineTarget, () -> {
                Location destination = prevLoc;
                // Sends the player to the spawn of the world they are in when no location was
                // saved or the saved one has no world.
                if (destination == null || destination.getWorld() == null) {
                    destination = onlineTarget.getWorld().getSpawnLocation();
                }
                onlineTarget.teleportAsync(destination);
                MessageUtil.send(onlineTarget, "moderation.unjail.target-unjailed", ph);
            });
        }
        return Result.success(active);
    }

    public Optional<Punishment> getJailInfo(String targetName) {
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) return Optional.empty();
        Punishment p = getActiveJail(targetUuid);
        return Optional.ofNullable(p);
    }

    /**
     * Same cache-then-database lookup and lazy expiry as getActiveMute, applied to jails.
     */
    public Punishment getActiveJail(UUID uuid) {
        Punishment p = activeJails.get(uuid);
        if (p == null) {
            Optional<Punishment> opt = plugin.database().punishments().getActive(uuid, PunishmentType.JAIL);
            if (opt.isPresent()) {
                p = opt.get();
                if (p.isExpired()) {
                    plugin.database().punishments().deactivateById(p.id());
                    return null;
                }
                activeJails.put(uuid, p);
            }
        } else if (p.isExpired()) {
            plugin.database().punishments().deactivateById(p.id());
            activeJails.remove(uuid);
            return null;
        }
        return p;
    }

    // --- TIME EXPIRATION WORKER ---

    public void tickExpirations() {
        // Sweeps only the cached mutes and jails; anything not cached is expired lazily by the
        // getters, and bans are not swept here. Removing through the iterator is allowed on
        // ConcurrentHashMap views. Each expired entry leaves the cache before its row is
        // deactivated.
        Iterator<Map.Entry<UUID, Punishment>> muteIt = activeMutes.entrySet().iterator();
        while (muteIt.hasNext()) {
            Map.Entry<UUID, Punishment> entry = muteIt.next();
            Punishment p = entry.getValue();
            if (p.isExpired()) {
                muteIt.remove();
                plugin.database().punishments().deactivateById(p.id());
                Player player = Bukkit.getPlayer(p.targetUuid());
                if (player != null && player.isOnline()) {
                    MessageUtil.send(player, "moderation.mute.expired", Map.of("player", player.getName()));
                }
            }
        }

        Iterator<Map.Entry<UUID, Punishment>> jailIt = activeJails.entrySet().iterator();
        while (jailIt.hasNext()) {
            Map.Entry<UUID, Punishment> entry = jailIt.next();
            Punishment p = entry.getValue();
            if (p.isExpired()) {
                jailIt.remove();
                plugin.database().punishments().deactivateById(p.id());
                // As in unjail, the saved location is read before the jailed-player row is
                // deleted.
                Location prevLoc = plugin.database().jails().loadJailedPlayerPrevLocation(p.targetUuid());
                plugin.database().jails().removeJailedPlayer(p.targetUuid());
                Player player = Bukkit.getPlayer(p.targetUuid());
                if (player != null && player.isOnline()) {
                    // The release runs in the player's entity task, with the same spawn fallback
                    // as unjail.
                    plugin.scheduler().runEntityTask(player, () -> {
                        Location destination = prevLoc;
                        if (destination == null || destination.getWorld() == null) {
                            destination = player.getWorld().getSpawnLocation();
                        }
                        player.teleportAsync(destination);
                        MessageUtil.send(player, "moderation.jail.expired", Map.of("player", player.getName()));
                    });
                }
            }
        }
    }

    /**
     * Delegates to the formatter so the listener that refuses banned players can build the same
     * kick screen.
     */
    public net.kyori.adventure.text.Component buildBanKickComponent(Punishment p) {
        return formatter.buildBanKickComponent(p);
    }

    public Map<String, String> placeholders(Punishment p) {
        return formatter.placeholders(p);
    }

    private void broadcastPunishment(String type, Punishment p) {
        formatter.broadcastPunishment(type, p);
    }
}
