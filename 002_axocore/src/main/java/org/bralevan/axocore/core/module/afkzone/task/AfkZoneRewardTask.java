/*
 * Runs every 10 ticks to track which zone each online player occupies and to grant rewards. Each
 * tick has two passes: first, the manager recomputes every online player's zone, then every stored
 * player-data entry is checked. For online players inside an enabled zone, it sends the in-zone
 * display and checks whether the reward interval has elapsed. When it has, the reward time is
 * recorded, every reward roll is run, and the granted items and commands are listed in one
 * message.
 */
package org.bralevan.axocore.core.module.afkzone.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.afkzone.AfkZoneManager;
import org.bralevan.axocore.core.module.afkzone.model.AfkZone;
import org.bralevan.axocore.core.module.afkzone.model.AfkZoneReward;
import org.bralevan.axocore.core.module.afkzone.model.PlayerAfkZoneData;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.SchedulerUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Actualiza en qué zona está cada jugador, muestra el indicador de "dentro de zona"
 * y procesa la entrega de recompensas tras cada intervalo.
 */
public final class AfkZoneRewardTask {

    private final AxoCore plugin;
    private final AfkZoneManager manager;
    /**
     * Holds the scheduled timer; it is null while stopped, which makes start() and stop()
     * idempotent.
     */
    private SchedulerUtil.CancellableTask task;

    public AfkZoneRewardTask(AxoCore plugin, AfkZoneManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    public void start() {
        if (task != null) return;
        task = plugin.scheduler().runTimer(this::tick, 10L, 10L); // cada 0.5 s
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
    }

    private void tick() {
        // One timestamp is shared by the display and the reward checks, so both see the same
        // moment within a tick.
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Zone membership is refreshed before the data pass so that getCurrentZone() below
            // reflects this tick's positions.
            manager.updatePlayerZone(player);
        }

        // The key set is copied first, so changes to the data map during the loop cannot disturb
        // iteration.
        for (UUID uuid : new ArrayList<>(manager.getAllPlayerData().keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;

            PlayerAfkZoneData data = manager.getPlayerData(uuid);
            if (data.getCurrentZone() == null) continue;

            AfkZone zone = manager.zones().getZone(data.getCurrentZone());
            // A zone id that no longer resolves, or a disabled zone, is skipped without a display
            // or rewards.
            if (zone == null || !zone.isEnabled()) continue;

            manager.sendInZoneDisplay(player, zone, now);
            tickRewards(player, data, zone, now);
        }
    }

    private void tickRewards(Player player, PlayerAfkZoneData data, AfkZone zone, long now) {
        if (zone.getRewards().isEmpty()) return;

        long remaining = manager.millisUntilNextReward(player, zone, now);
        // A positive remaining value means the interval has not yet elapsed for this player.
        if (remaining > 0) return;

        // The time is marked before rolling, so the interval restarts even if every chance roll
        // fails and nothing is given.
        manager.markRewardGiven(player.getUniqueId(), now);

        // Time in the zone is in whole seconds: entering 90,500 ms ago gives 90. It is clamped to
        // 0 if the enter time is ahead of now.
        long secondsSpent = Math.max(0, (now - data.getZoneEnterTime()) / 1000L);
        List<String> given = distributeRewards(player, data, zone, secondsSpent);

        if (!given.isEmpty()) {
            // The language entry wins when it is a string; otherwise the zone's own reward message
            // is used, and a blank result sends nothing.
            String msg = langString("afkzone.zone.reward", zone.getRewardMessage());
            if (msg != null && !msg.isBlank()) {
                MessageUtil.sendRaw(player, msg, Map.of(
                        "time",   TimeUtil.formatSeconds(plugin, secondsSpent),
                        "reward", String.join(", ", given),
                        "zone",   zone.getName(),
                        "name",   zone.getName()));
            }
        }
    }

    private List<String> distributeRewards(Player player, PlayerAfkZoneData data,
                                           AfkZone zone, long secondsSpent) {
        List<String> given = new ArrayList<>();

        // Each roll passes over every reward, so a rollAmount of 2 can grant the same reward
        // twice, while 0 or less grants nothing.
        for (int roll = 0; roll < zone.getRollAmount(); roll++) {
            for (AfkZoneReward reward : zone.getRewards()) {
                if (!reward.passesChance()) continue;
                // The permission is only enforced when it is non-blank.
                if (reward.getPermission() != null && !reward.getPermission().isBlank()
                        && !player.hasPermission(reward.getPermission())) continue;
                if (!reward.isTimeValid(secondsSpent)) continue;

                boolean gotIt = false;

                for (String cmd : reward.getCommands()) {
                    // A leading slash is dropped before console dispatch. The label added to given
                    // keeps the raw string, slash included.
                    String command = cmd.startsWith("/") ? cmd.substring(1) : cmd;
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                            command.replace("%player%", player.getName()));
                    given.add(cmd);
                    gotIt = true;
                }

                for (ItemStack itemTemplate : reward.getItems()) {
                    // Null and air templates are skipped and count toward nothing.
                    if (itemTemplate == null || itemTemplate.getType().isAir()) continue;
                    // Cloning keeps the zone's template stack from being handed out or changed.
                    ItemStack copy = itemTemplate.clone();
                    Map<Integer, ItemStack> overflow = player.getInventory().addItem(copy);
                    // Whatever does not fit in the inventory is dropped at the player's location.
                    overflow.values().forEach(leftover ->
                            player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                    // The label looks like "3x diamond".
                    given.add(copy.getAmount() + "x " + copy.getType().name().toLowerCase(Locale.ROOT));
                    gotIt = true;
                }

                if (gotIt) {
                    // The counter rises once per reward per roll that yielded anything, not once
                    // per item or command.
                    manager.getPlayerData(player.getUniqueId()).incrementRewardsReceived();
                }
            }
        }
        return given;
    }

    private String langString(String path, String fallback) {
        Object value = plugin.lang().get(path, fallback);
        // A non-string value at the path, such as a list, falls back too.
        return value instanceof String s ? s : fallback;
    }
}
