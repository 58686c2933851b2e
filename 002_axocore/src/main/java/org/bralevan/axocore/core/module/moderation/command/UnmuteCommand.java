/*
 * Lifts a mute by player name. After the permission and module checks, the command needs one
 * argument, which it hands to the moderation service's unmute. It then translates the result
 * status into a message for the sender. Tab completion suggests only online player names for the
 * first argument and nothing afterwards.
 */
package org.bralevan.axocore.core.module.moderation.command;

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
 * Command: /unmute <player>
 *
 * Removes an active mute from the specified player.
 */
public final class UnmuteCommand implements TabExecutor {

    private final AxoCore plugin;
    /**
     * Both running the command and receiving tab completions require this node.
     */
    private static final String PERMISSION = "axocore.unmute";

    public UnmuteCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String @NotNull [] args) {

        if (!sender.hasPermission(PERMISSION)) {
            MessageUtil.send(sender, "errors.no-permission", Map.of("permission", PERMISSION));
            return true;
        }

        // This is checked after permission, so an unpermitted sender never reaches the
        // module-state check.
        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) return true;

        String usage = plugin.commandConfig().getUsage("unmute", label);

        // An empty argument list shows usage; further words after the name are ignored.
        if (args.length < 1) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        String targetName = args[0];

        ModerationService.Result result = plugin.moderation().service().unmute(sender, targetName);

        switch (result.status()) {
            // Success produces no message from this method; only the failure statuses below reply
            // to the sender.
            case SUCCESS -> {

            }
            case PLAYER_NOT_FOUND -> MessageUtil.send(sender, "errors.player-not-found",
                    Map.of("player", targetName));
            // Sent when the service reports that the target has no active mute.
            case NOT_PUNISHED -> MessageUtil.send(sender, "moderation.unmute.not-muted",
                    Map.of("player", targetName));
            // Statuses not matched above fall back to the generic error key.
            default -> MessageUtil.send(sender, "moderation.errors.generic", Map.of());
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String @NotNull [] args) {
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            // Offline players are not suggested, so muted players who have left must be named by
            // hand.
            return TabCompleteUtil.onlinePlayers(sender, args[0]);
        }
        return Collections.emptyList();
    }
}
