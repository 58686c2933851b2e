/*
 * Enforces active moderation punishments through server events: bans at pre-login, mutes on chat
 * and commands, and jails on commands, teleports, respawns, block edits, item drops, entity damage
 * and joins. Every handler first calls available(), so nothing is enforced while the module is
 * disabled in config or its manager is absent. Punishments are looked up through the moderation
 * service by player UUID on each event, and a jail's cell is found by passing the punishment's
 * extra data to getJail. Bypass permissions skip the chat, command, teleport and jail-action
 * checks, but the ban, respawn and join handlers consult no bypass permission.
 */
package org.bralevan.axocore.core.module.moderation.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.moderation.ModerationService;
import org.bralevan.axocore.core.module.moderation.model.JailLocation;
import org.bralevan.axocore.core.module.moderation.model.Punishment;
import org.bralevan.axocore.util.MessageUtil;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Event listener for the moderation module.
 * Enforces active mutes, jails, bans, and bypass permissions.
 * All listeners check module state before processing to ensure
 * they are inert when the module is disabled.
 */
public final class ModerationListener implements Listener {

    private final AxoCore plugin;

    public ModerationListener(AxoCore plugin) {
        this.plugin = plugin;
    }

    /** Returns true only when the module is both enabled in config AND started. */
    private boolean available() {
        // Both checks are needed: the config flag can be on while plugin.moderation() is still
        // null, and service() would then throw a NullPointerException.
        return plugin.config().moduleEnabled("moderation")
                && plugin.moderation() != null;
    }

    /** Accessor to the ModerationService. */
    private ModerationService service() {
        // Only safe after available() has returned true, because plugin.moderation() may be null.
        return plugin.moderation().service();
    }

    // ═══════════════════════════════════════════════════════
    //  PRE-LOGIN — Block banned players
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // This event runs off the main server thread, so checkBan and buildBanKickComponent are
        // called asynchronously; HIGHEST priority lets this decision come after lower-priority
        // listeners.
        if (!available()) return;

        Optional<Punishment> activeBan = service()
                .checkBan(event.getUniqueId());

        if (activeBan.isPresent()) {
            Punishment p = activeBan.get();
            // No bypass permission is consulted, so any active ban refuses the connection.
            event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                    service().buildBanKickComponent(p)
            );
        }
    }

    // ═══════════════════════════════════════════════════════
    //  CHAT — Block muted players from chatting
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // LOWEST priority lets the mute cancel chat before higher-priority listeners run;
        // ignoreCancelled skips messages that are already cancelled.
        if (!available()) return;

        Player player = event.getPlayer();

        // Check bypass permission
        if (player.hasPermission("axocore.mute.bypass")) return;

        Punishment mute = service().getActiveMute(player.getUniqueId());
        if (mute != null) {
            event.setCancelled(true);

            Map<String, String> ph = service().placeholders(mute);
            // Permanent and timed mutes use different message keys, both filled from the same
            // placeholders.
            String key = mute.isPermanent()
                    ? "moderation.mute.blocked-chat"
                    : "moderation.tempmute.blocked-chat";
            MessageUtil.send(player, key, ph);
        }
    }

    // ═══════════════════════════════════════════════════════
    //  COMMAND PREPROCESS — Block blocked commands when muted/jailed
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!available()) return;

        Player player = event.getPlayer();
        // Trace: "/minecraft:Msg  Steve hi" becomes "minecraft:Msg  Steve hi", then the first
        // token "minecraft:msg", then "msg" after the colon, so configured lists must hold
        // lowercase names without a namespace.
        String message = event.getMessage().trim();
        // Blank or non-slash messages are left alone.
        if (message.isEmpty() || !message.startsWith("/")) return;

        // Extract command name (without the leading slash, without args)
        String commandLine = message.substring(1).trim();
        String commandName = commandLine.split("\\s+")[0].toLowerCase(Locale.ROOT);

        // Handle namespace:command format (bukkit convention)
        if (commandName.contains(":")) {
            commandName = commandName.substring(commandName.indexOf(':') + 1);
        }

        // Check mute bypass
        if (!player.hasPermission("axocore.mute.bypass")) {
            Punishment mute = service().getActiveMute(player.getUniqueId());
            if (mute != null) {
                List<String> blockedMuteCmds = plugin.config().moderationMuteBlockedCommands();
                // This is an exact name match and aliases are not resolved; a list holding "msg"
                // does not block "tell" unless that is listed too.
                if (blockedMuteCmds.contains(commandName)) {
                    event.setCancelled(true);

                    Map<String, String> ph = service().placeholders(mute);
                    String key = mute.isPermanent()
                            ? "moderation.mute.blocked-command"
                            : "moderation.tempmute.blocked-command";
                    MessageUtil.send(player, key, ph);
                    return;
                }
            }
        }

        // Check jail bypass
        if (!player.hasPermission("axocore.jail.bypass")) {
            // Reached only when the mute check did not cancel, either because there is no mute,
            // the player has bypass, or the command is not in the mute list.
            Punishment jail = service().getActiveJail(player.getUniqueId());
            if (jail != null) {
                List<String> blockedJailCmds = plugin.config().moderationJailBlockedCommands();
                if (blockedJailCmds.contains(commandName)) {
                    event.setCancelled(true);

                    Map<String, String> ph = service().placeholders(jail);
                    MessageUtil.send(player, "moderation.jail.blocked-command", ph);
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  TELEPORT — Block jailed players from leaving jail area
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!available()) return;

        Player player = event.getPlayer();

        // Check jail bypass
        if (player.hasPermission("axocore.jail.bypass")) return;

        Punishment jail = service().getActiveJail(player.getUniqueId());
        if (jail != null) {
            // If the cell cannot be resolved or has no location, teleports are not restricted at
            // all.
            JailLocation jailLoc = service().getJail(jail.extraData());
            if (jailLoc != null && jailLoc.location() != null) {
                Location to = event.getTo();
                // A null destination, a destination with no world, or a different world from the
                // cell is always refused.
                if (to == null || to.getWorld() == null
                        || !to.getWorld().equals(jailLoc.location().getWorld())) {
                    // No destination or a different world — block it
                    event.setCancelled(true);

                    Map<String, String> ph = service().placeholders(jail);
                    MessageUtil.send(player, "moderation.jail.blocked-teleport", ph);
                    return;
                }

                // Same world — block destinations more than 50 blocks from the jail cell
                double dist = to.distanceSquared(jailLoc.location());
                if (dist > 2500.0) {
                    event.setCancelled(true);

                    Map<String, String> ph = service().placeholders(jail);
                    MessageUtil.send(player, "moderation.jail.blocked-teleport", ph);
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  RESPAWN — Redirect jailed players to jail cell
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        // No bypass check here, and HIGHEST priority lets this respawn location override those set
        // by lower-priority listeners.
        if (!available()) return;

        Player player = event.getPlayer();

        // Players with no jail, or whose cell does not resolve, keep the respawn location chosen
        // elsewhere.
        Punishment jail = service().getActiveJail(player.getUniqueId());
        if (jail != null) {
            JailLocation jailLoc = service().getJail(jail.extraData());
            if (jailLoc != null && jailLoc.location() != null) {
                event.setRespawnLocation(jailLoc.location());
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  BLOCK BREAK — Prevent jailed players from breaking blocks
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!available()) return;

        Player player = event.getPlayer();

        // Check jail bypass
        if (player.hasPermission("axocore.jail.bypass")) return;

        // The config toggle comes first in the condition, so the service lookup is skipped when
        // the feature is off.
        if (plugin.config().moderationJailPreventBlockBreak()
                && service().getActiveJail(player.getUniqueId()) != null) {
            event.setCancelled(true);

            MessageUtil.send(player, "moderation.jail.blocked-action", Map.of());
        }
    }

    // ═══════════════════════════════════════════════════════
    //  BLOCK PLACE — Prevent jailed players from placing blocks
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!available()) return;

        Player player = event.getPlayer();

        // Check jail bypass
        if (player.hasPermission("axocore.jail.bypass")) return;

        // Mirrors the block-break handler, with its own config toggle and the same blocked-action
        // message.
        if (plugin.config().moderationJailPreventBlockPlace()
                && service().getActiveJail(player.getUniqueId()) != null) {
            event.setCancelled(true);

            MessageUtil.send(player, "moderation.jail.blocked-action", Map.of());
        }
    }

    // ═══════════════════════════════════════════════════════
    //  DROP ITEM — Prevent jailed players from dropping items
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDropItem(PlayerDropItemEvent event) {
        if (!available()) return;

        Player player = event.getPlayer();

        // Check jail bypass
        if (player.hasPermission("axocore.jail.bypass")) return;

        // Unlike breaking and placing, a blocked drop is cancelled without telling the player.
        if (plugin.config().moderationJailPreventItemDrop()
                && service().getActiveJail(player.getUniqueId()) != null) {
            event.setCancelled(true);
        }
    }

    // ═══════════════════════════════════════════════════════
    //  DAMAGE BY ENTITY — Prevent jailed players from damaging
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!available()) return;

        // Only damage whose damager is itself a Player is matched; for projectiles the damager is
        // the projectile entity, not the shooter.
        if (event.getDamager() instanceof Player player) {
            // Check jail bypass
            if (player.hasPermission("axocore.jail.bypass")) return;

            // Cancelling here ignores the jail's config toggles; any active jail blocks the hit.
            if (service().getActiveJail(player.getUniqueId()) != null) {
                event.setCancelled(true);
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  JOIN — Re-enforce teleport for offline-time jailed players
    // ═══════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority runs after all other join listeners, and no bypass permission is
        // checked.
        if (!available()) return;

        Player player = event.getPlayer();

        Punishment jail = service().getActiveJail(player.getUniqueId());
        if (jail != null) {
            JailLocation jailLoc = service().getJail(jail.extraData());
            if (jailLoc != null && jailLoc.location() != null) {
                // Teleport to jail cell after a short delay to let the player load
                plugin.scheduler().runEntityTaskDelayed(player, () -> {
                    // The player may disconnect during the delay, so the teleport only happens if
                    // they are still online; the location is the one captured at join.
                    if (player.isOnline()) {
                        player.teleportAsync(jailLoc.location());
                    }
                }, 2L);
            }
        }
    }
}
