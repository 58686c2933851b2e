/*
 * Reports a player's current jailing to the sender, with tab completion from online players. After
 * the permission, module and argument checks, it asks the moderation service for the jail record
 * of args[0] and formats it with the service's placeholders. A missing or expired record produces
 * the not-jailed message instead.
 */
package org.bralevan.axocore.core.module.moderation.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.ModuleChecker;
import org.bralevan.axocore.core.module.moderation.model.Punishment;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * /jailinfo — Muestra información sobre el encarcelamiento de un jugador.
 *
 * <p>Uso: {@code /jailinfo <jugador>}
 * Permiso: {@code axocore.jailinfo}
 */
public final class JailInfoCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERMISSION = "axocore.jailinfo";

    public JailInfoCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command cmd,
                             @NotNull String label,
                             @NotNull String[] args) {

        // Permission is checked before the module check, so its error is reported first.
        if (!sender.hasPermission(PERMISSION)) {
            MessageUtil.send(sender, "errors.no-permission",
                    Map.of("permission", PERMISSION));
            return true;
        }

        if (!ModuleChecker.isEnabled(plugin, "moderation", sender)) {
            return true;
        }

        String usage = plugin.commandConfig().getUsage("jailinfo", label);

        if (args.length < 1) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", usage));
            return true;
        }

        String targetName = args[0];
        Optional<Punishment> info = plugin.moderation().service().getJailInfo(targetName);

        // Expiry is checked as well as emptiness, so a finished temporary jail that the lookup
        // still returns is shown as not jailed.
        if (info.isEmpty() || info.get().isExpired()) {
            MessageUtil.send(sender, "moderation.jailinfo.not-jailed",
                    Map.of("player", targetName));
            return true;
        }

        Map<String, String> ph = plugin.moderation().service()
                .placeholders(info.get());

        // Every path returns true, so Bukkit never prints its own usage text for this command.
        MessageUtil.send(sender, "moderation.jailinfo.info", ph);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command cmd,
                                      @NotNull String label,
                                      @NotNull String[] args) {
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            // Only online players are offered, unlike BanInfoCommand, which uses stored known
            // names, so an offline jailed player must be typed in full.
            return TabCompleteUtil.onlinePlayers(sender, args[0]);
        }
        return Collections.emptyList();
    }
}
