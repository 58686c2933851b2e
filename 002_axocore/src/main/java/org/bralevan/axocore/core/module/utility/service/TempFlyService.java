/*
 * Tracks each player's temporary flight seconds, counts them down while the player is flying and
 * ends flight when they run out. Remaining seconds live in a UUID-keyed cache. The cache is filled
 * lazily from database records or from the largest axocore.fly.time.<duration> permission, and
 * written back asynchronously on change, expiry and quit. The constructor registers the event
 * handlers and starts a repeating timer that calls tick; tick drives updateDisplay for the action
 * bar and boss bar. When time runs out, expireFlight turns flight off and opens a fall-protection
 * window, which onEntityDamage uses up. The static parseTimeSeconds and formatTime are shared with
 * the command.
 */
package org.bralevan.axocore.core.module.utility.service;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class TempFlyService implements Listener {

    private final AxoCore plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * The in-memory value is used while the player is online; a present key, even with value 0,
     * stops getRemainingSeconds from querying the database again.
     */
    private final Map<UUID, Long> remainingSecondsMap = new ConcurrentHashMap<>();
    /**
     * Deadline in epoch milliseconds; it is cleared by tick once it has passed, or by the first
     * fall damage it cancels.
     */
    private final Map<UUID, Long> fallProtectedUntil = new ConcurrentHashMap<>();
    /**
     * One boss bar per player, kept so each tick updates the same bar instead of showing a new
     * one.
     */
    private final Map<UUID, BossBar> activeBossBars = new ConcurrentHashMap<>();

    /**
     * Digits with an optional single unit letter, such as "90", "5m" or "2H"; combined forms like
     * "1h30m" or inner spaces do not match.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d+)([smhd])?$", Pattern.CASE_INSENSITIVE);

    public TempFlyService(AxoCore plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // tick subtracts one second per call, so it is scheduled with a delay and period of 20,
        // one second when counted in server ticks.
        plugin.scheduler().runTimer(this::tick, 20L, 20L);
    }

    public void tick() {
        // When the utility module is disabled the whole pass is skipped, so no one's time drains.
        if (!plugin.config().moduleEnabled("utility")) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();

            // Expired fall protection is cleared before the flying check, so it is also cleared
            // for players already on the ground.
            Long protectedUntil = fallProtectedUntil.get(uuid);
            if (protectedUntil != null && System.currentTimeMillis() > protectedUntil) {
                fallProtectedUntil.remove(uuid);
            }

            // Only players who are actively flying spend time; a player allowed to fly but
            // standing costs nothing and has their bar hidden.
            if (!player.getAllowFlight() || !player.isFlying()) {
                removeBossBar(player);
                continue;
            }

            if (hasUnlimitedFly(player)) {
                removeBossBar(player);
                continue;
            }

            long remaining = getRemainingSeconds(player);
            // A player flying with no balance, for example after flight was granted elsewhere, is
            // grounded at once without any display.
            if (remaining <= 0) {
                expireFlight(player);
                continue;
            }

            // A balance of 2 becomes 1 and is shown; from 1 it becomes 0, the display shows 00:00,
            // and flight expires in the same tick.
            remaining -= 1;
            remainingSecondsMap.put(uuid, remaining);
            updateDisplay(player, remaining);

            if (remaining <= 0) {
                expireFlight(player);
            }
        }
    }

    private void expireFlight(Player player) {
        UUID uuid = player.getUniqueId();
        remainingSecondsMap.put(uuid, 0L);
        // The zero is cached and saved, so later lookups return 0 instead of refilling the balance
        // from the permission default.
        plugin.scheduler().runAsync(() -> plugin.database().records().setTempFlySeconds(uuid, 0L));

        player.setFlying(false);
        player.setAllowFlight(false);

        int protectSeconds = plugin.config().tempflyFallProtectionSeconds();
        // The multiplication uses a long; with 5 configured seconds the deadline is now plus 5000
        // ms.
        fallProtectedUntil.put(uuid, System.currentTimeMillis() + (protectSeconds * 1000L));

        removeBossBar(player);
        MessageUtil.send(player, "utilities.fly.time-expired", Map.of());
    }

    public void updateDisplay(Player player, long seconds) {
        // The mode is read from config on every call, so a change takes effect on the next tick;
        // an unrecognised mode shows nothing and, through the else branch, removes the bar.
        String displayMode = plugin.config().tempflyDisplayMode().toUpperCase(Locale.ROOT);
        if (displayMode.equals("NONE")) {
            removeBossBar(player);
            return;
        }

        String formattedTime = formatTime(seconds);
        Map<String, String> ph = Map.of(
            "time_formatted", formattedTime,
            "seconds", String.valueOf(seconds)
        );

        if (displayMode.equals("ACTIONBAR") || displayMode.equals("BOTH")) {
            String abFormat = plugin.config().tempflyActionbarFormat();
            if (abFormat != null && !abFormat.isBlank()) {
                // The "<!italic>" prefix turns off italics for the whole MiniMessage text.
                player.sendActionBar(mm.deserialize("<!italic>" + PlaceholderUtil.apply(player, abFormat, ph)));
            }
        }

        if (displayMode.equals("BOSSBAR") || displayMode.equals("BOTH")) {
            String bbFormat = plugin.config().tempflyBossbarFormat();
            if (bbFormat != null && !bbFormat.isBlank()) {
                String title = PlaceholderUtil.apply(player, bbFormat, ph);
                BossBar.Color color = parseBossBarColor(plugin.config().tempflyBossbarColor());
                BossBar.Overlay overlay = parseBossBarOverlay(plugin.config().tempflyBossbarOverlay());

                // Progress is measured against the largest permission duration: 300 seconds left
                // of 600 gives 0.5, and 900 seconds added by an admin over a 600 permission is
                // clamped to 1.0.
                long permTime = resolvePermissionTime(player);
                
                // Si tiene -1 tiempo o permTime <= 0, tratarlo como 100%
                float progress = permTime > 0 ? Math.min(1.0f, Math.max(0.0f, (float) seconds / permTime)) : 1.0f;

                // The bar is created and shown once, then changed in place on later ticks.
                BossBar bar = activeBossBars.get(player.getUniqueId());
                if (bar == null) {
                    bar = BossBar.bossBar(mm.deserialize("<!italic>" + title), progress, color, overlay);
                    activeBossBars.put(player.getUniqueId(), bar);
                    player.showBossBar(bar);
                } else {
                    bar.name(mm.deserialize("<!italic>" + title));
                    bar.progress(progress);
                    bar.color(color);
                    bar.overlay(overlay);
                }
            }
        } else {
            removeBossBar(player);
        }
    }

    public void removeBossBar(Player player) {
        // Removing from the map first makes repeated calls harmless once the bar is gone.
        BossBar bar = activeBossBars.remove(player.getUniqueId());
        if (bar != null) {
            player.hideBossBar(bar);
        }
    }

    public boolean hasUnlimitedFly(Player player) {
        if (player == null) return false;
        if (player.hasPermission("axocore.fly.unlimited") || player.hasPermission("axocore.fly.bypass") || player.isOp()) {
            return true;
        }
        // If the player is not op and has neither permission, an axocore.fly.time.unlimited or
        // axocore.fly.time.infinite permission makes resolvePermissionTime return -1, which counts
        // as unlimited.
        return resolvePermissionTime(player) < 0;
    }

    /**
     * Returns -1 as soon as an unlimited or infinite suffix is seen, otherwise the largest parsed
     * duration: time.10m plus time.1h gives 3600; an unreadable suffix counts as 0.
     */
    public long resolvePermissionTime(Player player) {
        if (player == null) return 0;
        long max = 0;
        boolean foundPerm = false;
        for (PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
            String perm = attachment.getPermission().toLowerCase(Locale.ROOT);
            if (perm.startsWith("axocore.fly.time.")) {
                String val = perm.substring("axocore.fly.time.".length());
                if (val.equals("unlimited") || val.equals("infinite")) return -1;
                long sec = parseTimeSeconds(val);
                if (sec > max) max = sec;
                foundPerm = true;
            }
        }
        return foundPerm ? max : 0;
    }

    /**
     * Lookup order is cache, then database (read on the calling thread), then the permission
     * default (also saved asynchronously), then 0; every result is cached so the database is not
     * read on each tick.
     */
    public long getRemainingSeconds(Player player) {
        if (player == null) return 0;
        UUID uuid = player.getUniqueId();
        if (remainingSecondsMap.containsKey(uuid)) {
            return remainingSecondsMap.get(uuid);
        }

        long dbSeconds = plugin.database().records().getTempFlySeconds(uuid);
        if (dbSeconds > 0) {
            remainingSecondsMap.put(uuid, dbSeconds);
            return dbSeconds;
        }

        long permTime = resolvePermissionTime(player);
        if (permTime > 0) {
            remainingSecondsMap.put(uuid, permTime);
            plugin.scheduler().runAsync(() -> plugin.database().records().setTempFlySeconds(uuid, permTime));
            return permTime;
        }

        remainingSecondsMap.put(uuid, 0L);
        return 0;
    }

    public void setRemainingSeconds(UUID uuid, long seconds) {
        // Negative results are clamped, so removing 600 from 300 stores 0; an online flying player
        // is then grounded immediately, while an offline player's value is only stored.
        long s = Math.max(0, seconds);
        remainingSecondsMap.put(uuid, s);
        plugin.scheduler().runAsync(() -> plugin.database().records().setTempFlySeconds(uuid, s));

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && s <= 0 && player.isFlying()) {
            expireFlight(player);
        }
    }

    public void addRemainingSeconds(UUID uuid, long seconds) {
        // The current value comes from the cache or the database, and the sum goes through
        // setRemainingSeconds, which applies the clamp.
        long current = remainingSecondsMap.getOrDefault(uuid, plugin.database().records().getTempFlySeconds(uuid));
        setRemainingSeconds(uuid, current + seconds);
    }

    public void removeRemainingSeconds(UUID uuid, long seconds) {
        long current = remainingSecondsMap.getOrDefault(uuid, plugin.database().records().getTempFlySeconds(uuid));
        setRemainingSeconds(uuid, current - seconds);
    }

    /**
     * Runs at HIGHEST and skips already-cancelled events; the protection is used up by the first
     * fall it cancels, so it covers only one landing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (event.getEntity() instanceof Player player) {
            Long protectedUntil = fallProtectedUntil.get(player.getUniqueId());
            if (protectedUntil != null && System.currentTimeMillis() <= protectedUntil) {
                event.setCancelled(true);
                fallProtectedUntil.remove(player.getUniqueId());
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The database read runs off the calling thread and the result is applied through runTask,
        // only if the player is still online. A zero record with no time permission leaves the
        // cache empty, so getRemainingSeconds looks again later.
        plugin.scheduler().runAsync(() -> {
            long dbSeconds = plugin.database().records().getTempFlySeconds(uuid);
            plugin.scheduler().runTask(() -> {
                if (player.isOnline()) {
                    if (dbSeconds > 0) {
                        remainingSecondsMap.put(uuid, dbSeconds);
                    } else {
                        long permTime = resolvePermissionTime(player);
                        if (permTime > 0) {
                            remainingSecondsMap.put(uuid, permTime);
                        }
                    }
                }
            });
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        removeBossBar(player);
        // Taking the entry out of the cache makes the next join reload it from the database; a
        // player with no entry has nothing written.
        Long seconds = remainingSecondsMap.remove(uuid);
        if (seconds != null) {
            plugin.scheduler().runAsync(() -> plugin.database().records().setTempFlySeconds(uuid, seconds));
        }
    }

    /**
     * Returns 0 for null, blank, non-matching input or digits too large for a long; the unit is
     * case-insensitive, so "2H" gives 7200 and a bare "300" is taken as seconds.
     */
    public static long parseTimeSeconds(String input) {
        if (input == null || input.isBlank()) return 0;
        Matcher m = TIME_PATTERN.matcher(input.trim());
        if (!m.matches()) return 0;
        try {
            long amount = Long.parseLong(m.group(1));
            String unit = m.group(2);
            if (unit == null || unit.isBlank()) return amount;
            return switch (unit.toLowerCase(Locale.ROOT)) {
                case "s" -> amount;
                case "m" -> amount * 60;
                case "h" -> amount * 3600;
                case "d" -> amount * 86400;
                default -> amount;
            };
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Hours are not folded into days: 3725 gives "01:02:05", 125 gives "02:05", 90000 gives
     * "25:00:00", and zero or negative gives "00:00".
     */
    public static String formatTime(long totalSeconds) {
        if (totalSeconds <= 0) return "00:00";
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Names are matched against the enum constants case-insensitively; null or any unknown name
     * falls back to BLUE.
     */
    private BossBar.Color parseBossBarColor(String colorName) {
        if (colorName == null) return BossBar.Color.BLUE;
        try {
            return BossBar.Color.valueOf(colorName.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return BossBar.Color.BLUE;
        }
    }

    /**
     * Same lookup for the overlay, falling back to PROGRESS.
     */
    private BossBar.Overlay parseBossBarOverlay(String overlayName) {
        if (overlayName == null) return BossBar.Overlay.PROGRESS;
        try {
            return BossBar.Overlay.valueOf(overlayName.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return BossBar.Overlay.PROGRESS;
        }
    }
}
