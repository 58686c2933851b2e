/*
 * Runs a staged death-and-respawn flow for players. On death it records where they died and their
 * prior game mode, invisibility and invulnerability. On the respawn event it builds a session,
 * places the player at a spectator start point, and chains delayed entity tasks: a flying,
 * invisible, invulnerable adventure state, then titles and messages, then a selector menu or an
 * automatic destination. Every path that completes a session goes through finishRespawn, which
 * teleports to spawn or the respawn point and restores the saved flags. Three concurrent maps
 * keyed by player UUID hold the pending death context, the active session and the menu timeout,
 * while storage persists the last explicit choice and a restore-pending flag across quits.
 */
package org.bralevan.axocore.core.module.death;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.respawn.RespawnSelectorManager;
import org.bralevan.axocore.core.service.ToggleService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.SchedulerUtil;
import org.bralevan.axocore.util.SoundUtil;
import org.bralevan.axocore.util.TitleUtil;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class DeathManager {
    private final AxoCore plugin;
    /**
     * Filled by captureDeath and removed by beginRespawn, so an entry exists only between death
     * and the respawn event; isPlayerInDeathState also counts it.
     */
    private final Map<UUID, DeathContext> deathContexts = new ConcurrentHashMap<>();
    /**
     * One session per player, from beginRespawn until finishRespawn or a reset; each delayed task
     * compares the stored session's token with its own to know whether it still applies.
     */
    private final Map<UUID, RespawnSession> sessions = new ConcurrentHashMap<>();
    /**
     * At most one pending menu timeout per player; cancelTimeout removes and cancels it before a
     * new one is stored and whenever the flow ends.
     */
    private final Map<UUID, SchedulerUtil.CancellableTask> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Persists the last explicit choice and the restore-pending flag, which handleJoin reads after
     * a quit.
     */
    private final DeathDataStorage storage;

    public DeathManager(AxoCore plugin) {
        this.plugin = plugin;
        this.storage = new DeathDataStorage(plugin);
    }

    /**
     * Only reloads persisted storage data; active sessions, contexts and timeouts in memory are
     * left as they are.
     */
    public void reload() {
        storage.loadData();
    }

    public void captureDeath(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // A death while a menu timeout is pending cancels it, so the old timeout cannot finish the
        // still-current session before the new respawn event replaces it.
        cancelTimeout(uuid);

        RespawnSession existingSession = sessions.get(uuid);
        DeathContext existingContext = deathContexts.get(uuid);
        // The prior state comes first from an active session, then from an earlier uncaptured
        // context, then from the live player, so dying again mid-flow keeps the state from before
        // the first death instead of the temporary spectator flags.
        GameMode prevGameMode = existingSession != null ? existingSession.previousGameMode()
                : existingContext != null ? existingContext.previousGameMode()
                : player.getGameMode();
        boolean prevInvisible = existingSession != null ? existingSession.previousInvisible()
                : existingContext != null ? existingContext.previousInvisible()
                : player.isInvisible();
        boolean prevInvulnerable = existingSession != null ? existingSession.previousInvulnerable()
                : existingContext != null ? existingContext.previousInvulnerable()
                : player.isInvulnerable();

        // Without an existing session or context, adventure mode while flying (the controlled
        // spectator state) means the live flags are temporary. Both flags are then reset to false,
        // and an adventure-plus-flying record becomes survival.
        if (existingSession == null
                && existingContext == null
                && (player.getGameMode() == GameMode.ADVENTURE && player.isFlying())) {
            prevInvisible = false;
            prevInvulnerable = false;
            if (prevGameMode == GameMode.ADVENTURE && player.isFlying()) {
                prevGameMode = GameMode.SURVIVAL;
            }
        }

        // Stores a clone of the death location together with the resolved prior state;
        // beginRespawn consumes this record.
        deathContexts.put(uuid, new DeathContext(
                player.getLocation().clone(),
                prevGameMode,
                prevInvisible,
                prevInvulnerable));

        debug("Muerte capturada para " + player.getName() + " en " + formatLocation(player.getLocation()));

        // With auto-respawn enabled, the respawn click is issued for the player after the
        // configured delay.
        if (plugin.config().deathSystemAutoRespawn()) {
            forceVanillaRespawn(player);
        }
    }

    /**
     * Handles the respawn event. It turns a captured death into a session, redirects the respawn
     * to the spectator start point, and schedules the spectator phase.
     */
    public void beginRespawn(PlayerRespawnEvent event) {
        if (event == null) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The context is removed before any check, so it is consumed even when this respawn ends
        // up ignored.
        DeathContext context = deathContexts.remove(uuid);
        // Respawns for reasons other than death are skipped unless a captured death is waiting;
        // with a context present, any reason proceeds.
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH && context == null) return;

        debug("Respawn procesado para " + player.getName() + " con razon " + event.getRespawnReason());

        // Without a context, the live player values at respawn time are used in place of the
        // captured ones.
        Location deathLocation = context != null ? context.deathLocation() : player.getLocation().clone();
        GameMode previousGameMode = context != null ? context.previousGameMode() : player.getGameMode();
        boolean previousInvisible = context != null ? context.previousInvisible() : player.isInvisible();
        boolean previousInvulnerable = context != null ? context.previousInvulnerable() : player.isInvulnerable();
        Location vanillaRespawn = event.getRespawnLocation() == null ? null : event.getRespawnLocation().clone();
        Location playerRespawnPoint = player.getRespawnLocation() == null ? null : player.getRespawnLocation().clone();
        // A respawn point counts as available when the player has a respawn location set or the
        // event reports a bed or anchor spawn.
        boolean hasRespawnPoint = playerRespawnPoint != null || event.isBedSpawn() || event.isAnchorSpawn();
        // The configured spawn wins; otherwise the world spawn of the vanilla respawn world, or of
        // the death world when the event gives no location.
        Location spawnLocation = resolveSpawnLocation(player, vanillaRespawn != null ? vanillaRespawn : deathLocation);
        // When no world can be resolved, no session is created and the event keeps its vanilla
        // location, although the context is already gone.
        if (spawnLocation == null) return;

        // Priority is the player's own respawn location, then the vanilla location for a bed or
        // anchor respawn, then a copy of spawn. Example: no bed, no anchor and no player respawn
        // location gives spawn with hasRespawnPoint false.
        Location respawnPoint = playerRespawnPoint != null
                ? playerRespawnPoint
                : hasRespawnPoint && vanillaRespawn != null ? vanillaRespawn : spawnLocation.clone();

        // The random token identifies this session; tasks scheduled for an older session fail the
        // token check in isCurrent or scheduleFallback.
        RespawnSession session = new RespawnSession(UUID.randomUUID(), deathLocation.clone(), respawnPoint.clone(),
                spawnLocation.clone(), hasRespawnPoint, event.isAnchorSpawn(), previousGameMode,
                previousInvisible, previousInvulnerable);
        sessions.put(uuid, session);
        // The restore-pending flag is persisted before the spectator phase, so a quit mid-flow
        // leaves a record that handleJoin can act on.
        markRestorePending(uuid, true);

        event.setRespawnLocation(spectatorStartLocation(deathLocation, spawnLocation));
        debug("Inicio de espectador para " + player.getName() + " en " + formatLocation(deathLocation));

        // The spectator phase runs one tick later on the player's entity scheduler, after the
        // respawn event has been processed.
        plugin.scheduler().runEntityTaskDelayed(player, () -> startSpectatorPhase(player, session), 1L);
    }

    /**
     * Entry point for a choice made in the menu. It returns false when there is no session;
     * otherwise the choice is finished as explicit, so it is saved as the player's last choice.
     */
    public boolean select(Player player, RespawnChoice choice) {
        if (player == null || choice == null) return false;
        RespawnSession session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        finishRespawn(player, session, choice, true);
        return true;
    }

    public boolean hasActiveSession(Player player) {
        return player != null && sessions.containsKey(player.getUniqueId());
    }

    public boolean isPlayerInDeathState(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        return sessions.containsKey(uuid) || deathContexts.containsKey(uuid);
    }

    /**
     * On quit during a session, the timeout is cancelled and restore-pending is set, but the
     * session itself stays in memory so handleJoin can resume or restore it. Both flags are
     * cleared while the game mode is left unchanged.
     */
    public void handleQuit(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        if (sessions.containsKey(uuid)) {
            cancelTimeout(uuid);
            markRestorePending(uuid, true);
            if (plugin.gui() != null && plugin.gui().getRespawnSelectorManager() != null) {
                plugin.gui().getRespawnSelectorManager().clearPending(player);
            }
            player.setInvisible(false);
            player.setInvulnerable(false);
        }
    }

    public void handleJoin(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // An invisible player joining with no pending restore, no session and not in spectator
        // mode has both flags cleared.
        if (player.isInvisible() && !isRestorePending(uuid) && !sessions.containsKey(uuid)
                && player.getGameMode() != GameMode.SPECTATOR) {
            player.setInvisible(false);
            player.setInvulnerable(false);
        }
        // Jugador atascado en el estado de espectador controlado sin restauracion pendiente
        if (player.getGameMode() == GameMode.ADVENTURE && player.isInvisible()
                && player.isInvulnerable() && !isRestorePending(uuid)) {
            resetPlayer(player);
            return;
        }
        RespawnSession pendingSession = sessions.get(uuid);
        // Without restore-on-join, a session kept by handleQuit resumes its flow, so the menu and
        // its timeout run again.
        if (!plugin.config().deathSystemRestoreOnJoin() && pendingSession != null) {
            plugin.scheduler().runEntityTaskDelayed(player, () -> startSpectatorPhase(player, pendingSession), 5L);
            return;
        }
        // From here on, the code runs only when restore-on-join is enabled and a restore is
        // pending for this player.
        if (!plugin.config().deathSystemRestoreOnJoin() || !isRestorePending(player.getUniqueId())) return;

        // The restore runs five ticks after join. It teleports to spawn, forces survival, restores
        // flags from any kept session, and then drops all state for the player.
        plugin.scheduler().runEntityTaskDelayed(player, () -> {
            // Rechecked inside the task because the player may have left, or been reset, during
            // the five-tick delay.
            if (!player.isOnline() || !isRestorePending(player.getUniqueId())) return;
            Location spawn = resolveSpawnLocation(player, player.getLocation());
            if (spawn != null) {
                // The teleport is not awaited; game mode and flags change right away, while the
                // position may still be in transit.
                player.teleportAsync(plugin.core().teleports().adjustToCenter(spawn));
            }
            // Always survival here, regardless of the respawn game mode setting that finishRespawn
            // uses.
            player.setGameMode(GameMode.SURVIVAL);
            RespawnSession session = sessions.get(player.getUniqueId());
            if (session != null) {
                restoreTemporarySpectatorState(player, session);
            } else {
                player.setInvulnerable(false);
                player.setInvisible(false);
            }
            applyPostRespawnAttributes(player);
            playSound(player, "complete", "entity.player.levelup", 1.0, 1.0);
            TitleUtil.send(player,
                    plugin.config().deathSystemTitle("restore-on-join", "title", "<#7CFF8A><bold>RESPAWN COMPLETADO</bold>"),
                    plugin.config().deathSystemTitle("restore-on-join", "subtitle", "<#E5E5E5>Tu proceso de respawn fue restaurado.</#E5E5E5>"),
                    plugin.config().deathSystemTitleTicks("restore-on-join", "fade-in", 10),
                    plugin.config().deathSystemTitleTicks("restore-on-join", "stay", 50),
                    plugin.config().deathSystemTitleTicks("restore-on-join", "fade-out", 20),
                    placeholders(player, player.getLocation(), spawn, spawn, false, false));
            MessageUtil.sendRaw(player, plugin.config().deathSystemRestoreMessages(),
                    placeholders(player, player.getLocation(), spawn, spawn, false, false));
            // Removes the session, context, timeout and restore-pending flag, so the kept session
            // cannot be resumed again on a later join.
            clearState(player.getUniqueId());
        }, 5L);
    }

    /**
     * Forcibly drops any death flow for an online player and returns them to a normal state;
     * offline players are ignored entirely.
     */
    public void resetPlayer(Player player) {
        if (player == null || !player.isOnline()) return;
        UUID uuid = player.getUniqueId();
        cancelTimeout(uuid);
        sessions.remove(uuid);
        deathContexts.remove(uuid);
        markRestorePending(uuid, false);

        if (plugin.gui() != null && plugin.gui().getRespawnSelectorManager() != null) {
            plugin.gui().getRespawnSelectorManager().clearPending(player);
        }

        player.closeInventory();
        player.setInvisible(false);
        player.setInvulnerable(false);
        // Only adventure mode, the controlled spectator mode, is turned back into survival; other
        // game modes are kept.
        if (player.getGameMode() == GameMode.ADVENTURE) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        applyPostRespawnAttributes(player);
        debug("Jugador " + player.getName() + " reseteado a estado normal.");
    }

    /**
     * Collects every tracked UUID plus any online player showing the controlled spectator
     * signature, then clears state for each. Offline UUIDs get only their in-memory and storage
     * state cleared.
     */
    public void resetAllStuckPlayers() {
        Set<UUID> affected = new HashSet<>();
        affected.addAll(sessions.keySet());
        affected.addAll(deathContexts.keySet());

        // Recorre todos los jugadores online para atrapar estados atascados
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.isOnline() && (isPlayerInDeathState(p) || (p.isInvisible() && p.isInvulnerable() && p.getGameMode() == GameMode.ADVENTURE))) {
                affected.add(p.getUniqueId());
            }
        }

        for (UUID uuid : affected) {
            // getPlayer gives null for players who are offline, so their in-game reset is skipped
            // below.
            Player player = plugin.getServer().getPlayer(uuid);
            cancelTimeout(uuid);
            sessions.remove(uuid);
            deathContexts.remove(uuid);
            markRestorePending(uuid, false);

            if (player != null && player.isOnline()) {
                if (plugin.gui() != null && plugin.gui().getRespawnSelectorManager() != null) {
                    plugin.gui().getRespawnSelectorManager().clearPending(player);
                }
                player.closeInventory();
                player.setInvisible(false);
                player.setInvulnerable(false);
                if (player.getGameMode() == GameMode.ADVENTURE) {
                    player.setGameMode(GameMode.SURVIVAL);
                }
                applyPostRespawnAttributes(player);
            }
        }
    }

    /**
     * Shutdown resets every affected player rather than finishing their respawns.
     */
    public void shutdown() {
        resetAllStuckPlayers();
    }


    /**
     * Issues the respawn after the configured delay, but only if the player is still online and
     * still dead, so a manual respawn in between makes it a no-op.
     */
    private void forceVanillaRespawn(Player player) {
        plugin.scheduler().runEntityTaskDelayed(player, () -> {
            if (!player.isOnline() || !player.isDead()) return;
            try {
                player.spigot().respawn();
                debug("Respawn automatico ejecutado para " + player.getName());
            } catch (UnsupportedOperationException ignored) {
                plugin.getLogger().warning(
                        "Este servidor no soporta player.spigot().respawn(); el jugador debe pulsar respawn manualmente.");
            } catch (Throwable t) {
                plugin.getLogger().warning(
                        "No se pudo forzar el respawn de " + player.getName() + ": " + t.getMessage());
            }
        }, plugin.config().deathSystemAutoRespawnDelayTicks());
    }

    /**
     * The death location is used only when teleport-to-death is enabled and its world is still
     * known; otherwise the player starts at spawn.
     */
    private Location spectatorStartLocation(Location deathLocation, Location spawnLocation) {
        if (plugin.config().deathSystemTeleportToDeathLocation() && deathLocation != null
                && deathLocation.getWorld() != null) {
            return deathLocation.clone();
        }
        return spawnLocation.clone();
    }

    /**
     * Runs the chain: enter the controlled state, wait the teleport delay, then teleport and show
     * death feedback, then wait the spectator seconds before the selector step. Example: 5
     * spectator seconds gives a 100-tick wait.
     */
    private void startSpectatorPhase(Player player, RespawnSession session) {
        if (!isCurrent(player, session)) return;

        player.closeInventory();
        enterControlledSpectator(player);
        debug(player.getName() + " cambiado a modo espectador controlado");

        // Espera configurable antes del teleport al lugar de la muerte.
        long delay = plugin.config().deathSystemSpectatorTeleportDelayTicks();
        plugin.scheduler().runEntityTaskDelayed(player, () -> {
            // Each delayed step rechecks the token, so a finished or replaced session stops the
            // chain.
            if (!isCurrent(player, session)) return;
            if (plugin.config().deathSystemTeleportToDeathLocation()) {
                player.teleportAsync(session.deathLocation());
            }
            Map<String, String> ph = placeholders(player, session);
            playSound(player, "death", "block.respawn_anchor.deplete", 1.0, 0.8);
            TitleUtil.send(player,
                    plugin.config().deathSystemTitle("death", "title", "<#F36B53><bold>HAS MUERTO</bold>"),
                    plugin.config().deathSystemTitle("death", "subtitle", "<#D6D6D6>Observa el lugar donde caiste...</#D6D6D6>"),
                    plugin.config().deathSystemTitleTicks("death", "fade-in", 10),
                    plugin.config().deathSystemTitleTicks("death", "stay", 60),
                    plugin.config().deathSystemTitleTicks("death", "fade-out", 20),
                    ph);
            MessageUtil.sendRaw(player, plugin.config().deathSystemDeathMessages(), ph);
            plugin.scheduler().runEntityTaskDelayed(player, () -> openRespawnSelector(player, session),
                    plugin.config().deathSystemSpectatorSeconds() * 20L);
        }, delay);
    }

    /**
     * With the GUI disabled, the player goes straight to the configured destination as a
     * non-explicit choice, so nothing is saved. Otherwise the "respawning" title plays and the
     * menu opens after the respawning seconds.
     */
    private void openRespawnSelector(Player player, RespawnSession session) {
        if (!isCurrent(player, session)) return;
        if (!plugin.config().deathSystemGuiEnabled()) {
            debug("GUI de respawn desactivada, enviando a " + player.getName() + " directamente al destino configurado.");
            finishRespawn(player, session, configuredDestination(session), false);
            return;
        }
        Map<String, String> ph = placeholders(player, session);
        playSound(player, "respawning", "block.beacon.activate", 1.0, 1.0);
        TitleUtil.send(player,
                plugin.config().deathSystemTitle("respawning", "title", "<#5EE7DF><bold>ELIGE TU RESPAWN</bold>"),
                plugin.config().deathSystemTitle("respawning", "subtitle",
                        "<#E5E5E5>Tienes " + plugin.config().deathSystemMenuTimeoutSeconds() + " segundos</#E5E5E5>"),
                plugin.config().deathSystemTitleTicks("respawning", "fade-in", 10),
                plugin.config().deathSystemTitleTicks("respawning", "stay", 40),
                plugin.config().deathSystemTitleTicks("respawning", "fade-out", 20),
                ph);
        MessageUtil.sendRaw(player, plugin.config().deathSystemSelectorOpenMessages(), ph);
        long menuDelayTicks = plugin.config().deathSystemRespawningSeconds() * 20L;
        // Zero or negative seconds opens the menu in the same tick instead of scheduling it.
        if (menuDelayTicks <= 0L) {
            openRespawnSelectorMenu(player, session);
            return;
        }
        debug("Esperando " + plugin.config().deathSystemRespawningSeconds() + "s antes de abrir menu de respawn para " + player.getName());
        plugin.scheduler().runEntityTaskDelayed(player, () -> openRespawnSelectorMenu(player, session), menuDelayTicks);
    }

    private void openRespawnSelectorMenu(Player player, RespawnSession session) {
        if (!isCurrent(player, session)) return;
        debug("Abriendo menu de respawn para " + player.getName());
        RespawnSelectorManager selector = plugin.gui() == null ? null : plugin.gui().getRespawnSelectorManager();
        // If no selector manager is available, the configured destination is used instead of the
        // menu.
        if (selector == null) {
            finishRespawn(player, session, configuredDestination(session), false);
            return;
        }

        // The menu is shown the respawn point when one is available, and spawn otherwise.
        Location respawnLocation = session.hasRespawnPoint() ? session.respawnPoint() : session.spawnLocation();
        selector.openImmediate(player, respawnLocation, session.spawnLocation(), session.anchorSpawn(),
                session.hasRespawnPoint());
        // The timeout starts only once the menu is open; select or finishRespawn cancels it.
        scheduleFallback(player, session);
    }

    /**
     * Schedules the menu timeout at timeout seconds times 20 ticks (30 s gives 600 ticks),
     * replacing any earlier one. When it fires, it checks that the session token still matches
     * before finishing.
     */
    private void scheduleFallback(Player player, RespawnSession session) {
        UUID uuid = player.getUniqueId();
        cancelTimeout(uuid);
        SchedulerUtil.CancellableTask task = plugin.scheduler().runEntityTaskDelayed(player, () -> {
            RespawnSession current = sessions.get(uuid);
            if (!player.isOnline() || current == null || !current.token().equals(session.token())) return;

            MessageUtil.sendRaw(player, plugin.config().deathSystemTimeoutMessages(), placeholders(player, current));
            debug("Timeout de menu para " + player.getName());
            // The timeout finishes with explicitChoice false, so the fallback is never saved as
            // the player's last choice.
            finishRespawn(player, current, fallbackChoice(uuid, current), false);
        }, plugin.config().deathSystemMenuTimeoutSeconds() * 20L);
        timeoutTasks.put(uuid, task);
    }

    /**
     * All tracking is dropped before the teleport. Any other pending task for this session then
     * fails isCurrent. sessions.remove(uuid, session) removes the entry only while it still maps
     * to this exact session.
     */
    private void finishRespawn(Player player, RespawnSession session, RespawnChoice choice, boolean explicitChoice) {
        if (player == null || session == null || !isCurrent(player, session)) return;
        UUID uuid = player.getUniqueId();
        cancelTimeout(uuid);
        sessions.remove(uuid, session);
        deathContexts.remove(uuid);
        markRestorePending(uuid, false);
        if (plugin.gui() != null && plugin.gui().getRespawnSelectorManager() != null) {
            plugin.gui().getRespawnSelectorManager().clearPending(player);
        }

        // A null choice falls back to spawn.
        RespawnChoice resolvedChoice = choice == null ? RespawnChoice.SPAWN : choice;
        if (explicitChoice) {
            saveLastChoice(uuid, resolvedChoice);
        }
        debug("Finalizando respawn de " + player.getName() + " con destino " + resolvedChoice);

        Location target = targetFor(session, resolvedChoice);
        if (target == null) return;

        player.closeInventory();
        // The follow-up runs back through the player's entity scheduler once the async teleport
        // completes. It runs whether or not the teleport succeeded, so the player is never left in
        // the spectator state.
        player.teleportAsync(plugin.core().teleports().adjustToCenter(target))
                .thenAccept(success -> plugin.scheduler().runEntityTask(player, () -> {
                    if (!player.isOnline()) return;
                    // The game mode is set first, because restoreTemporarySpectatorState checks
                    // for spectator and applyPostRespawnAttributes decides flight from the game
                    // mode.
                    player.setGameMode(respawnGameMode(session));
                    restoreTemporarySpectatorState(player, session);
                    applyPostRespawnAttributes(player);
                    if (success) {
                        // Teleport immunity is granted only after a successful teleport.
                        plugin.core().teleports().grantImmunity(player);
                    } else {
                        plugin.getLogger().warning("Fallo el teletransporte de respawn de " + player.getName());
                    }
                    Map<String, String> ph = placeholders(player, session);
                    playSound(player, "complete", "entity.player.levelup", 1.0, 1.0);
                    TitleUtil.send(player,
                            plugin.config().deathSystemTitle("complete", "title", "<#7CFF8A><bold>HAS RENACIDO</bold>"),
                            plugin.config().deathSystemTitle("complete", "subtitle", "<#E5E5E5>Preparate para volver a la batalla!</#E5E5E5>"),
                            plugin.config().deathSystemTitleTicks("complete", "fade-in", 10),
                            plugin.config().deathSystemTitleTicks("complete", "stay", 50),
                            plugin.config().deathSystemTitleTicks("complete", "fade-out", 20),
                            ph);
                    MessageUtil.sendRaw(player, plugin.config().deathSystemCompleteMessages(), ph);
                }));
    }

    private void forceFinishOnShutdown(Player player, RespawnSession session, RespawnChoice choice) {
        UUID uuid = player.getUniqueId();
        Location target = targetFor(session, choice == null ? RespawnChoice.SPAWN : choice);
        plugin.scheduler().runEntityTask(player, () -> {
            if (!player.isOnline()) return;
            if (plugin.gui() != null && plugin.gui().getRespawnSelectorManager() != null) {
                plugin.gui().getRespawnSelectorManager().clearPending(player);
            }
            player.closeInventory();
            player.teleportAsync(plugin.core().teleports().adjustToCenter(target))
                    .thenAccept(success -> plugin.scheduler().runEntityTask(player, () -> {
                        if (!player.isOnline()) return;
                        player.setGameMode(respawnGameMode(session));
                        restoreTemporarySpectatorState(player, session);
                        applyPostRespawnAttributes(player);
                        if (success) {
                            plugin.core().teleports().grantImmunity(player);
                        }
                        markRestorePending(uuid, false);
                    }));
        });
    }

    /**
     * A session is current only if the player is online and the stored session carries the same
     * token.
     */
    private boolean isCurrent(Player player, RespawnSession session) {
        if (player == null || session == null || !player.isOnline()) return false;
        RespawnSession current = sessions.get(player.getUniqueId());
        return current != null && current.token().equals(session.token());
    }

    /**
     * The respawn point is used only when it was chosen and is available; every other case
     * resolves to a clone of spawn.
     */
    private Location targetFor(RespawnSession session, RespawnChoice choice) {
        if (choice == RespawnChoice.RESPAWN_POINT && session.hasRespawnPoint()) {
            return session.respawnPoint().clone();
        }
        return session.spawnLocation().clone();
    }

    /**
     * A setting of "SPAWN", in any case, means spawn; any other value means the respawn point when
     * available and spawn otherwise.
     */
    private RespawnChoice configuredDestination(RespawnSession session) {
        String dest = plugin.config().deathSystemDestination();
        if ("SPAWN".equalsIgnoreCase(dest)) return RespawnChoice.SPAWN;
        return session.hasRespawnPoint() ? RespawnChoice.RESPAWN_POINT : RespawnChoice.SPAWN;
    }

    /**
     * The timeout destination is matched exactly. Any other value, including other casing, uses
     * the saved last choice, or configuredDestination when none is saved.
     */
    private RespawnChoice fallbackChoice(UUID uuid, RespawnSession session) {
        return switch (plugin.config().deathSystemTimeoutDestination()) {
            case "RESPAWN_POINT" -> session.hasRespawnPoint() ? RespawnChoice.RESPAWN_POINT : RespawnChoice.SPAWN;
            case "SPAWN" -> RespawnChoice.SPAWN;
            default -> {
                RespawnChoice saved = loadLastChoice(uuid);
                yield saved == null ? configuredDestination(session) : saved;
            }
        };
    }

    /**
     * "PREVIOUS" restores the prior mode, mapping spectator to survival. Any other value must be
     * an exact GameMode name: "creative" in lowercase makes valueOf throw and yields SURVIVAL.
     */
    private GameMode respawnGameMode(RespawnSession session) {
        String configured = plugin.config().deathSystemRespawnGameMode();
        if (configured.equals("PREVIOUS")) {
            GameMode previous = session.previousGameMode();
            return previous == GameMode.SPECTATOR ? GameMode.SURVIVAL : previous;
        }
        try {
            return GameMode.valueOf(configured);
        } catch (IllegalArgumentException ignored) {
            return GameMode.SURVIVAL;
        }
    }

    /**
     * Adventure mode with flight, invulnerability and invisibility is the signature that
     * handleJoin and resetAllStuckPlayers treat as a stuck controlled spectator.
     */
    private void enterControlledSpectator(Player player) {
        player.setGameMode(GameMode.ADVENTURE);
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setInvulnerable(true);
        player.setInvisible(true);
    }

    /**
     * Puts back the invulnerable and invisible flags saved before death; a null session counts as
     * both false.
     */
    private void restoreTemporarySpectatorState(Player player, RespawnSession session) {
        boolean invuln = session != null && session.previousInvulnerable();
        boolean invis = session != null && session.previousInvisible();
        player.setInvulnerable(invuln);
        if (player.getGameMode() != GameMode.SPECTATOR && !invis) {
            player.setInvisible(false);
        } else {
            player.setInvisible(invis);
        }
    }

    /**
     * Flight is allowed in creative or spectator mode, or when the player's fly toggle is on;
     * otherwise flying is switched off as well, so the player is not left flying without
     * permission.
     */
    private void applyPostRespawnAttributes(Player player) {
        boolean fly = plugin.core().toggles().isEnabled(player.getUniqueId(), ToggleService.Toggle.FLY);
        boolean canFly = player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR || fly;
        player.setAllowFlight(canFly);
        if (!canFly) {
            player.setFlying(false);
        }
    }

    /**
     * Prefers the spawn from the utility module when that module is enabled. Otherwise it takes
     * the spawn of the fallback's world, or the player's world if the fallback has none, and
     * returns null only when neither world exists.
     */
    private Location resolveSpawnLocation(Player player, Location fallback) {
        Location configuredSpawn = null;
        if (plugin.config().moduleEnabled("utility") && plugin.utility() != null) {
            configuredSpawn = plugin.utility().spawn().loadSpawn();
        }
        if (configuredSpawn != null) return configuredSpawn.clone();

        World world = fallback != null && fallback.getWorld() != null ? fallback.getWorld() : player.getWorld();
        return world == null ? null : world.getSpawnLocation();
    }

    /**
     * The sound name, volume and pitch are each read from config for the stage, with the given
     * values as defaults.
     */
    private void playSound(Player player, String stage, String fallbackName, double fallbackVolume, double fallbackPitch) {
        SoundUtil.play(player,
                plugin.config().deathSystemSoundName(stage, fallbackName),
                plugin.config().deathSystemSoundVolume(stage, fallbackVolume),
                plugin.config().deathSystemSoundPitch(stage, fallbackPitch));
    }

    /**
     * Builds placeholders from the session's stored locations.
     */
    private Map<String, String> placeholders(Player player, RespawnSession session) {
        return placeholders(player, session.deathLocation(), session.respawnPoint(), session.spawnLocation(),
                session.anchorSpawn(), session.hasRespawnPoint());
    }

    private Map<String, String> placeholders(Player player,
            Location deathLocation,
            Location respawnLocation,
            Location spawnLocation,
            boolean anchorSpawn,
            boolean respawnAvailable) {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", player.getName());
        ph.put("respawn_source", respawnAvailable ? "ultimo spawnpoint" : "spawn");
        ph.put("respawn_available", Boolean.toString(respawnAvailable));
        ph.put("menu_timeout", String.valueOf(plugin.config().deathSystemMenuTimeoutSeconds()));
        putLocation(ph, "death", deathLocation);
        putLocation(ph, "respawn", respawnLocation);
        // The "bed" keys repeat the respawn location, so templates using either prefix get the
        // same values.
        putLocation(ph, "bed", respawnLocation);
        putLocation(ph, "spawn", spawnLocation);
        return ph;
    }

    /**
     * Writes six keys per prefix, for example death_x. A null location gives world "unknown" and
     * zeros. Coordinates are block values (x 10.7 gives "10"), and yaw and pitch are written with
     * one decimal and a dot separator through Locale.US, for example "90.0".
     */
    private void putLocation(Map<String, String> ph, String prefix, Location location) {
        if (location == null) {
            ph.put(prefix + "_world", "unknown");
            ph.put(prefix + "_x", "0");
            ph.put(prefix + "_y", "0");
            ph.put(prefix + "_z", "0");
            ph.put(prefix + "_yaw", "0");
            ph.put(prefix + "_pitch", "0");
            return;
        }
        ph.put(prefix + "_world", location.getWorld() == null ? "unknown" : location.getWorld().getName());
        ph.put(prefix + "_x", String.valueOf(location.getBlockX()));
        ph.put(prefix + "_y", String.valueOf(location.getBlockY()));
        ph.put(prefix + "_z", String.valueOf(location.getBlockZ()));
        ph.put(prefix + "_yaw", String.format(Locale.US, "%.1f", location.getYaw()));
        ph.put(prefix + "_pitch", String.format(Locale.US, "%.1f", location.getPitch()));
    }

    /**
     * Full state teardown for one player, used after a join-time restore.
     */
    private void clearState(UUID uuid) {
        cancelTimeout(uuid);
        sessions.remove(uuid);
        deathContexts.remove(uuid);
        markRestorePending(uuid, false);
    }

    /**
     * Removing before cancelling ensures a UUID never keeps a reference to a cancelled task.
     */
    private void cancelTimeout(UUID uuid) {
        SchedulerUtil.CancellableTask task = timeoutTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    private RespawnChoice loadLastChoice(UUID uuid) {
        return storage.loadLastChoice(uuid);
    }

    private void saveLastChoice(UUID uuid, RespawnChoice choice) {
        storage.saveLastChoice(uuid, choice);
    }

    /**
     * The restore-pending flag is read from storage rather than memory, so it outlives the
     * in-memory session across quits.
     */
    private boolean isRestorePending(UUID uuid) {
        return storage.isRestorePending(uuid);
    }

    private void markRestorePending(UUID uuid, boolean pending) {
        storage.markRestorePending(uuid, pending);
    }

    /**
     * Logs with a "[death-system]" prefix only when debugging is enabled in config.
     */
    private void debug(String message) {
        if (plugin.config().deathSystemDebug()) {
            plugin.getLogger().info("[death-system] " + message);
        }
    }

    /**
     * Formats a location as "world x,y,z" using block coordinates, with "unknown" for a null
     * location or world.
     */
    private String formatLocation(Location location) {
        if (location == null) return "unknown";
        String world = location.getWorld() == null ? "unknown" : location.getWorld().getName();
        return world + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    public enum RespawnChoice {
        SPAWN, RESPAWN_POINT
    }

    /**
     * Captured at death and consumed at respawn; the flags describe the player before the
     * controlled spectator state.
     */
    private record DeathContext(
            Location deathLocation,
            GameMode previousGameMode,
            boolean previousInvisible,
            boolean previousInvulnerable) {}

    /**
     * Everything finishRespawn needs; the token separates this session from earlier ones for the
     * same player, and the locations are stored as clones.
     */
    private record RespawnSession(
            UUID token,
            Location deathLocation,
            Location respawnPoint,
            Location spawnLocation,
            boolean hasRespawnPoint,
            boolean anchorSpawn,
            GameMode previousGameMode,
            boolean previousInvisible,
            boolean previousInvulnerable) {}

}
