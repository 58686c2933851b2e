/*
 * Handles the temporary ban command and its tab completion. onCommand checks permission and the
 * moderation module, then requires both a target and a duration. It parses the duration into
 * seconds with TimeUtil and rejects a missing or non-positive result before calling the moderation
 * service's ban method with that duration. The status of the returned Result picks the reply, and
 * on success the punishment supplies the placeholders. Completion offers online players for the
 * first argument and fixed duration examples for the second.
 */
package org.bralevan.axocore.core.module.moderation.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.ModuleChecker;
import org.bralevan.axocore.core.module.moderation.ModerationService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * /tempban — Banea temporalmente a un jugador.
 *
 * <p>Uso: {@code /tempban <jugador> <tiempo> [razón]}
 * Permiso: {@code axocore.tempban}
 *
 * <p>Ejemplos de tiempo: 30s, 10m, 1h, 1d, 7d, 1w
 */
public final class TempBanCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERMISSION = "axocore.tempban";
    /**
     * These are completion hints only; the accepted formats are whatever
     * TimeUtil.parseDurationSeconds understands.
     */
    private static final List<String> TIME_SUGGESTIONS =
            List.of("30s", "10m", "1h", "1d", "7d", "1w");

    public TempBanCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command cmd,
                             @NotNull String label,
                             @NotNull String[] args) {

        // Permission is checked before the module check, so its error is reported first.
        if (!sender.hasPermission(PERMISSION)) {
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERMISSION));
            return true;
        }

        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) {
            return true;
        }

        String usage = plugin.commandConfig().getUsage("tempban", label);

        // Both the target and the time are mandatory here, unlike JailCommand, where the time is
        // optional.
        if (args.length < 2) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        String targetName = args[0];
        String timeStr = args[1];
        Long seconds = TimeUtil.parseDurationSeconds(timeStr);

        // Unlike the jail form, an unparsable or non-positive time is an error here, not part of
        // the reason. A null result and a result of 0 both land here, which also keeps this
        // command from passing the 0 that BanCommand uses.
        if (seconds == null || seconds <= 0) {
            MessageUtil.send(sender, "moderation.errors.invalid-time",
                    Map.of("input", timeStr));
            return true;
        }

        // The reason starts at index 2, after the time: args [p1, 1d, x, y] give 'x y'.
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "No especificada";

        // This is the same service method BanCommand calls; it differs only in the positive number
        // of seconds passed as the duration.
        ModerationService.Result result = plugin.moderation().service()
                .ban(sender, targetName, reason, seconds);

        switch (result.status()) {
            case SUCCESS -> {
                Map<String, String> ph = plugin.moderation().service()
                        .placeholders(result.punishment());
                MessageUtil.send(sender, "moderation.tempban.success", ph);
            }
            case PLAYER_NOT_FOUND ->
                    MessageUtil.send(sender, "errors.player-not-found",
                            Map.of("player", targetName));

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
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            return TabCompleteUtil.onlinePlayers(sender, args[0]);
        }
        if (args.length == 2) {
            // The second argument is the time, completed from TIME_SUGGESTIONS against what was
            // typed.
            return TabCompleteUtil.complete(args[1], TIME_SUGGESTIONS);
        }
        return Collections.emptyList();
    }
}
