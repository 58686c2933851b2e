/*
 * Handles the timed-mute command. It checks permission and module state, requires a player name
 * and a duration, converts the duration to seconds, and joins any remaining words into the reason
 * before asking the moderation service to record the mute. The result status returned by the
 * service decides which message key the sender sees, and success messages are filled from the
 * placeholders of the stored punishment. Tab completion offers online player names for the first
 * argument and a fixed set of sample durations for the second.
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
 * Command: /tempmute <player> <time> [reason]
 *
 * Temporarily mutes a player using a time format like 10m, 1h, 1d, 7d.
 * Time is required as the second argument.
 */
public final class TempMuteCommand implements TabExecutor {

    private final AxoCore plugin;
    /**
     * The same permission gates running the command and getting any tab suggestions.
     */
    private static final String PERMISSION = "axocore.tempmute";

    /**
     * These are suggestions only; which formats are actually accepted depends on
     * TimeUtil.parseDurationSeconds.
     */
    private static final List<String> TIME_SUGGESTIONS = List.of(
            "30s", "10m", "1h", "1d", "7d", "1w"
    );

    public TempMuteCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String @NotNull [] args) {

        if (!sender.hasPermission(PERMISSION)) {
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERMISSION));
            return true;
        }

        // This runs after the permission check, so a sender without permission gets the permission
        // error even when the module is off.
        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) return true;

        String usage = plugin.commandConfig().getUsage("tempmute", label);

        // Both name and duration are required, so "/tempmute Steve" shows the usage text resolved
        // for the label that was typed.
        if (args.length < 2) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        String targetName = args[0];
        String timeArg = args[1];

        // The result is boxed so the parser can return null for input it cannot read; null, zero
        // and negative values are all rejected, which keeps every stored mute length positive.
        Long timeSeconds = TimeUtil.parseDurationSeconds(timeArg);
        if (timeSeconds == null || timeSeconds <= 0) {
            MessageUtil.send(sender, "moderation.errors.invalid-time",
                    Map.of("input", timeArg));
            return true;
        }

        // For args ["Steve","1h","spam","links"] the reason becomes "spam links"; with exactly two
        // arguments the fixed default text is used.
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "No especificada";

        ModerationService.Result result = plugin.moderation().service()
                .mute(sender, targetName, reason, timeSeconds);

        // Statuses not listed here fall through to the generic error message.
        switch (result.status()) {
            case SUCCESS -> {
                var ph = plugin.moderation().service()
                        .placeholders(result.punishment());
                MessageUtil.send(sender, "moderation.tempmute.success", ph);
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
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String @NotNull [] args) {
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            return TabCompleteUtil.onlinePlayers(sender, args[0]);
        }
        if (args.length == 2) {
            return TabCompleteUtil.complete(args[1], TIME_SUGGESTIONS);
        }
        return Collections.emptyList();
    }
}
