/*
 * Shows or changes a player's remaining temporary flight time. All storage and time handling is
 * delegated to the TempFlyService, which is fetched from the plugin on each call. The base
 * permission lets a player see their own time. Reading another player's time, or using set, add,
 * remove or clear, also needs the others permission. Player names are turned into players by
 * resolve, and time arguments are parsed and echoed through the service's static helpers.
 */
package org.bralevan.axocore.core.module.utility.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.utility.service.TempFlyService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class TempFlyCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERM_BASE = "axocore.command.tempfly";
    /**
     * Required for anything aimed at a named player and for every change of time, even when the
     * named player is the sender.
     */
    private static final String PERM_OTHERS = "axocore.command.tempfly.others";

    public TempFlyCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
            @NotNull String label, String @NotNull [] args) {

        if (!sender.hasPermission(PERM_BASE)) {
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERM_BASE));
            return true;
        }

        // With no service the command ends without a message; returning true keeps Bukkit from
        // printing the registered usage text.
        TempFlyService service = plugin.utility().tempfly();
        if (service == null) return true;

        // A bare command shows a player their own time; the console has no flight time of its own,
        // so it gets the usage line instead.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                showTime(sender, p);
            } else {
                sender.sendMessage("Uso: /" + label + " <set|add|remove|clear|jugador> [tiempo]");
            }
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        // With a name, the time is shown only if the target is online; an unknown name is already
        // reported by resolve, and an offline known player gets no reply.
        if (sub.equals("time") || sub.equals("check")) {
            if (args.length > 1) {
                if (!sender.hasPermission(PERM_OTHERS)) {
                    MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERM_OTHERS));
                    return true;
                }
                OfflinePlayer target = resolve(sender, args[1]);
                if (target != null && target.isOnline() && target.getPlayer() != null) {
                    showTime(sender, target.getPlayer());
                }
            } else {
                if (sender instanceof Player p) {
                    showTime(sender, p);
                }
            }
            return true;
        }

        if (sub.equals("set") || sub.equals("add") || sub.equals("remove") || sub.equals("clear")) {
            if (!sender.hasPermission(PERM_OTHERS)) {
                MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERM_OTHERS));
                return true;
            }

            if (args.length < 2) {
                sender.sendMessage("Uso: /" + label + " " + sub + " <jugador> [tiempo]");
                return true;
            }

            OfflinePlayer target = resolve(sender, args[1]);
            if (target == null) return true;

            UUID uuid = target.getUniqueId();
            // getName can be null for an offline player the server has no name for; the typed
            // argument is used instead so every message has a name.
            String targetName = target.getName() != null ? target.getName() : args[1];

            // Clear is handled before the time-argument check, so it needs only two arguments;
            // setting zero also ends flight at once if the target is online and flying.
            if (sub.equals("clear")) {
                service.setRemainingSeconds(uuid, 0);
                MessageUtil.send(sender, "utilities.fly.time-cleared", Map.of("player", targetName));
                return true;
            }

            if (args.length < 3) {
                sender.sendMessage("Uso: /" + label + " " + sub + " " + targetName + " <tiempo (ej: 5m, 1h, 300)>");
                return true;
            }

            // parseTimeSeconds returns 0 for anything it cannot read, so this one test rejects
            // both bad input and an explicit zero: "5m" gives 300 and passes, "abc" gives 0 and is
            // refused.
            long seconds = TempFlyService.parseTimeSeconds(args[2]);
            if (seconds <= 0) {
                sender.sendMessage("Formato de tiempo invalido. Ejemplo: 5m, 1h, 300s");
                return true;
            }

            // The echoed amount is the normalised value, so an input of "90" is reported as
            // "01:30".
            String formattedInput = TempFlyService.formatTime(seconds);

            // No default branch is needed because sub can only be set, add or remove at this
            // point.
            switch (sub) {
                case "set" -> {
                    service.setRemainingSeconds(uuid, seconds);
                    MessageUtil.send(sender, "utilities.fly.time-set", Map.of("player", targetName, "time_formatted", formattedInput));
                }
                case "add" -> {
                    service.addRemainingSeconds(uuid, seconds);
                    MessageUtil.send(sender, "utilities.fly.time-added", Map.of("player", targetName, "added_time", formattedInput));
                }
                case "remove" -> {
                    service.removeRemainingSeconds(uuid, seconds);
                    MessageUtil.send(sender, "utilities.fly.time-removed", Map.of("player", targetName, "removed_time", formattedInput));
                }
            }
            return true;
        }

        // Any other first word is treated as a player name for senders with the others permission,
        // so "/tempfly Steve" shows Steve's time if he is online; otherwise the usage line
        // follows.
        if (sender.hasPermission(PERM_OTHERS)) {
            OfflinePlayer target = resolve(sender, args[0]);
            if (target != null && target.isOnline() && target.getPlayer() != null) {
                showTime(sender, target.getPlayer());
                return true;
            }
        }

        sender.sendMessage("Uso: /" + label + " [set|add|remove|clear|check] <jugador> [tiempo]");
        return true;
    }

    /**
     * Unlimited flight is reported as plain text instead of a time; otherwise getRemainingSeconds
     * may load the value from the database or permission default and cache it.
     */
    private void showTime(CommandSender sender, Player target) {
        TempFlyService service = plugin.utility().tempfly();
        if (service.hasUnlimitedFly(target)) {
            sender.sendMessage("§a" + target.getName() + " tiene tiempo de vuelo ilimitado.");
            return;
        }
        long remaining = service.getRemainingSeconds(target);
        String formatted = TempFlyService.formatTime(remaining);
        MessageUtil.send(sender, "utilities.fly.time-remaining", Map.of("player", target.getName(), "time_formatted", formatted));
    }

    /**
     * An exact online name wins; otherwise an offline player is accepted only if they have joined
     * before or are online. Unknown names are reported here, so callers only check for null.
     */
    private OfflinePlayer resolve(CommandSender sender, String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
        if (!offline.hasPlayedBefore() && !offline.isOnline()) {
            sender.sendMessage("Jugador no encontrado: " + input);
            return null;
        }
        return offline;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
            @NotNull String label, String @NotNull [] args) {

        // Subcommands and online names are mixed because a bare player name is accepted as the
        // first argument.
        if (args.length == 1) {
            List<String> list = new ArrayList<>(List.of("time", "set", "add", "remove", "clear"));
            list.addAll(TabCompleteUtil.onlinePlayers(sender, args[0]));
            return list;
        }
        if (args.length == 2 && List.of("time", "set", "add", "remove", "clear").contains(args[0].toLowerCase(Locale.ROOT))) {
            return TabCompleteUtil.onlinePlayers(sender, args[1]);
        }
        // Clear takes no time argument, so only set, add and remove get the sample durations.
        if (args.length == 3 && List.of("set", "add", "remove").contains(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("5m", "10m", "30m", "1h", "300", "600");
        }
        return Collections.emptyList();
    }
}
