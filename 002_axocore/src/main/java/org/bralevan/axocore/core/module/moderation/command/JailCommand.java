/*
 * Dispatches one command that both manages jail locations and jails players, plus matching tab
 * completion. The first argument is lowercased and compared against create, delete (or remove) and
 * list; anything else is treated as a player name for the jail form. Each branch checks its own
 * permission after a shared moderation-module check. Creating, deleting and listing jails, and
 * jailing a player, all go through the moderation service. The jail form parses an optional
 * duration, calls the service's jail method and picks the permanent or temporary success message
 * from the returned punishment.
 */
package org.bralevan.axocore.core.module.moderation.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.ModuleChecker;
import org.bralevan.axocore.core.module.moderation.ModerationService;
import org.bralevan.axocore.core.module.moderation.model.JailLocation;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /jail — Encarcela a un jugador, de forma permanente o temporal.
 * /jail create — Crea una ubicación de jaula en el mundo.
 * /jail delete — Elimina una ubicación de jaula.
 * /jail list — Lista todas las jaulas.
 *
 * <p>Uso: {@code /jail <jugador> <jail> [tiempo] [razón]}
 * Permiso base: {@code axocore.jail}
 */
public final class JailCommand implements TabExecutor {

    private final AxoCore plugin;

    private static final String PERMISSION = "axocore.jail";
    private static final String PERMISSION_CREATE = "axocore.jail.create";
    private static final String PERMISSION_DELETE = "axocore.jail.delete";
    private static final String PERMISSION_LIST = "axocore.jail.list";

    /**
     * Offered only as completions for the third argument of the jail form; parsing never consults
     * this list.
     */
    private static final List<String> TIME_SUGGESTIONS =
            List.of("30s", "10m", "1h", "1d", "7d", "1w");

    public JailCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command cmd,
                             @NotNull String label,
                             @NotNull String[] args) {

        // Unlike the other moderation commands, the module check comes before any permission
        // check, because which permission applies depends on the subcommand.
        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) {
            return true;
        }

        String usage = plugin.commandConfig().getUsage("jail", label);

        if (args.length < 1) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        // Locale.ROOT keeps the case mapping independent of the server locale, so 'LIST' matches
        // list on any server. Because these words are tested before the jail form, a player named
        // create, delete, remove or list cannot be targeted by it.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // ── /jail create ──────────────────────────────────────────────────
        if (sub.equals("create")) {
            if (!sender.hasPermission(PERMISSION_CREATE)) {
                MessageUtil.send(sender, "errors.no-permission",
                        Map.of("permission", PERMISSION_CREATE));
                return true;
            }
            // Only a player can create a jail, since the jail is placed at the sender's current
            // location.
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, "errors.only-players", Map.of());
                return true;
            }
            if (args.length < 2) {
                // This usage string is built here from the label, not taken from the configured
                // usage fetched above.
                MessageUtil.send(sender, "errors.incorrect-usage",
                        Map.of("usage", "/" + label + " create <nombre>"));
                return true;
            }
            String jailName = args[1];
            // No result from createJail is checked, so the created message follows every call.
            plugin.moderation().service().createJail(player, jailName, player.getLocation());
            MessageUtil.send(player, "moderation.jail.created", Map.of("jail", jailName));
            return true;
        }

        // ── /jail delete ──────────────────────────────────────────────────
        if (sub.equals("delete") || sub.equals("remove")) {
            if (!sender.hasPermission(PERMISSION_DELETE)) {
                MessageUtil.send(sender, "errors.no-permission",
                        Map.of("permission", PERMISSION_DELETE));
                return true;
            }
            if (args.length < 2) {
                MessageUtil.send(sender, "errors.incorrect-usage",
                        Map.of("usage", "/" + label + " delete <nombre>"));
                return true;
            }
            String jailName = args[1];
            // The returned boolean alone decides the reply; false is reported as an unknown jail.
            boolean deleted = plugin.moderation().service().deleteJail(sender, jailName);
            if (deleted) {
                MessageUtil.send(sender, "moderation.jail.deleted", Map.of("jail", jailName));
            } else {
                MessageUtil.send(sender, "moderation.jail.not-found", Map.of("jail", jailName));
            }
            return true;
        }

        // ── /jail list ────────────────────────────────────────────────────
        if (sub.equals("list")) {
            if (!sender.hasPermission(PERMISSION_LIST)) {
                MessageUtil.send(sender, "errors.no-permission",
                        Map.of("permission", PERMISSION_LIST));
                return true;
            }
            Map<String, JailLocation> jails = plugin.moderation().service().getJails();
            if (jails.isEmpty()) {
                MessageUtil.send(sender, "moderation.jail.list-empty", Map.of());
                return true;
            }
            // Names are taken from the JailLocation values, not the map keys, and joined with a
            // styled separator: jails a and b become 'a<dark_gray>, </dark_gray><white>b'.
            String listStr = String.join("<dark_gray>, </dark_gray><white>",
                    jails.values().stream()
                            .map(JailLocation::name)
                            .toList());
            MessageUtil.send(sender, "moderation.jail.list",
                    Map.of(
                            "count", String.valueOf(jails.size()),
                            "jails", listStr
                    ));
            return true;
        }

        // ── /jail <jugador> <jail> [tiempo] [razón] ────────────────────────────────────
        if (!sender.hasPermission(PERMISSION)) {
            // Reached only when no subcommand word matched, so the base permission governs just
            // the jail form.
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERMISSION));
            return true;
        }

        // At least a target and a jail name are required; otherwise the configured usage fetched
        // earlier is shown.
        if (args.length < 2) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        String targetName = args[0];
        String jailName = args[1];
        // Zero means no duration was given; reasonStartIndex moves from 2 to 3 only when args[2]
        // is consumed as a time.
        long durationSeconds = 0L;
        int reasonStartIndex = 2;

        if (args.length > 2) {
            // A third word that fails to parse, or parses to zero or less, is not an error here;
            // it stays in the reason. E.g. '/jail p1 cell 1h spam' sends the seconds parsed from
            // 1h with reason 'spam', while '/jail p1 cell spam', if 'spam' does not parse, keeps
            // duration 0 and reason 'spam'.
            Long parsedTime = TimeUtil.parseDurationSeconds(args[2]);
            if (parsedTime != null && parsedTime > 0) {
                durationSeconds = parsedTime;
                reasonStartIndex = 3;
            }
        }

        String reason = args.length > reasonStartIndex
                ? String.join(" ", Arrays.copyOfRange(args, reasonStartIndex, args.length))
                : "No especificada";

        ModerationService.Result result = plugin.moderation().service()
                .jail(sender, targetName, jailName, reason, durationSeconds);

        switch (result.status()) {
            case SUCCESS -> {
                Map<String, String> ph = plugin.moderation().service()
                        .placeholders(result.punishment());
                // The message key follows the punishment the service returned, not the parsed
                // duration, so the service decides what counts as permanent.
                String msgKey = result.punishment().isPermanent() ?
                        "moderation.jail.success" : "moderation.tempjail.success";
                MessageUtil.send(sender, msgKey, ph);
            }
            case PLAYER_NOT_FOUND ->
                    MessageUtil.send(sender, "errors.player-not-found",
                            Map.of("player", targetName));

            // JAIL_NOT_FOUND is handled only by this command; the other statuses map to the same
            // keys as in the ban and mute commands.
            case JAIL_NOT_FOUND ->
                    MessageUtil.send(sender, "moderation.jail.not-found",
                            Map.of("jail", jailName));

            case CANNOT_PUNISH_SELF ->
                    MessageUtil.send(sender, "moderation.errors.cannot-punish-self", Map.of());

            case HAS_BYPASS ->
                    MessageUtil.send(sender, "moderation.errors.has-bypass",
                            Map.of("player", targetName));

            default ->
                    MessageUtil.send(sender, "moderation.errors.generic", Map.of());
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command cmd,
                                      @NotNull String label,
                                      @NotNull String[] args) {

        // First-argument suggestions mix subcommand words and online player names. Each group is
        // included only when the sender holds the matching permission, and the list is then
        // filtered against what was typed.
        if (args.length == 1) {
            List<String> list = new ArrayList<>();
            if (sender.hasPermission(PERMISSION_CREATE)) list.add("create");
            if (sender.hasPermission(PERMISSION_DELETE)) list.add("delete");
            if (sender.hasPermission(PERMISSION_LIST)) list.add("list");
            if (sender.hasPermission(PERMISSION)) list.addAll(TabCompleteUtil.onlinePlayers(sender, args[0]));
            return TabCompleteUtil.complete(args[0], list);
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("delete") && sender.hasPermission(PERMISSION_DELETE)) {
                // For delete, the second argument completes from the jail map's keys.
                return TabCompleteUtil.complete(args[1], plugin.moderation().service().getJails().keySet());
            }
            // Any other first word is treated as a player name, so the second argument completes
            // jail names for the jail form.
            if (!sub.equals("create") && !sub.equals("delete") && !sub.equals("list") && sender.hasPermission(PERMISSION)) {
                return TabCompleteUtil.complete(args[1], plugin.moderation().service().getJails().keySet());
            }
        }

        // The third argument of the jail form is the optional duration, completed from
        // TIME_SUGGESTIONS.
        if (args.length == 3 && sender.hasPermission(PERMISSION)) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (!sub.equals("create") && !sub.equals("delete") && !sub.equals("list")) {
                return TabCompleteUtil.complete(args[2], TIME_SUGGESTIONS);
            }
        }

        return Collections.emptyList();
    }
}
