/*
 * Handles the permanent mute command and its tab completion. onCommand checks permission, then the
 * moderation module, then that a target is given. It joins the remaining words into a reason and
 * calls the moderation service's mute method with a zero duration. The status of the returned
 * Result selects the message key, and on success the returned punishment supplies the placeholders
 * for the confirmation.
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
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * /mute — Silencia permanentemente a un jugador.
 *
 * <p>Uso: {@code /mute <jugador> [razón]}
 * Permiso: {@code axocore.mute}
 */
public final class MuteCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERMISSION = "axocore.mute";

    public MuteCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command cmd,
                             @NotNull String label,
                             @NotNull String[] args) {

        // Permission comes before the module check, so a sender without axocore.mute sees the
        // permission error even while moderation is disabled.
        if (!sender.hasPermission(PERMISSION)) {
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERMISSION));
            return true;
        }

        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) {
            return true;
        }

        String usage = plugin.commandConfig().getUsage("mute", label);

        if (args.length < 1) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        // The reason is every word after the name, e.g. args [p1, spamming, chat] give 'spamming
        // chat'; a bare name gets 'No especificada'.
        String targetName = args[0];
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "No especificada";

        // 0L is the duration used for this permanent form; apart from that, the mute call mirrors
        // the ban call in BanCommand.
        ModerationService.Result result = plugin.moderation().service()
                .mute(sender, targetName, reason, 0L);

        switch (result.status()) {
            case SUCCESS -> {
                Map<String, String> ph = plugin.moderation().service()
                        .placeholders(result.punishment());
                MessageUtil.send(sender, "moderation.mute.success", ph);
            }
            case PLAYER_NOT_FOUND ->
                    MessageUtil.send(sender, "errors.player-not-found",
                            Map.of("player", targetName));

            case CANNOT_PUNISH_SELF ->
                    MessageUtil.send(sender, "moderation.errors.cannot-punish-self", Map.of());

            case HAS_BYPASS ->
                    MessageUtil.send(sender, "moderation.errors.has-bypass",
                            Map.of("player", targetName));

            // Statuses without their own case, such as JAIL_NOT_FOUND, fall through to the generic
            // error.
            default ->
                    MessageUtil.send(sender, "moderation.errors.generic", Map.of());
        }

        // Returning true on every path stops Bukkit from printing its own usage message.
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command cmd,
                                      @NotNull String label,
                                      @NotNull String[] args) {
        // Senders without the permission get no suggestions; only the target name is completed,
        // from online players.
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            return TabCompleteUtil.onlinePlayers(sender, args[0]);
        }
        return Collections.emptyList();
    }
}
