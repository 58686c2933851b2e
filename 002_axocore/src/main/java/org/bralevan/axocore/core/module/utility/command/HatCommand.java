/*
 * Swaps the item in a player's main hand with their helmet slot, either for the sender or for a
 * named online player. onCommand checks permissions and picks the target name. handleHat then
 * looks the player up and schedules the swap on that player's entity scheduler. Messages go
 * through MessageUtil keys for players or plain text for the console. The sender's display name is
 * resolved before scheduling and captured by the task.
 */
package org.bralevan.axocore.core.module.utility.command;

import java.util.List;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class HatCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERM_BASE = "axocore.command.hat";
    private static final String PERM_OTHERS = "axocore.command.hat.others";

    public HatCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String @NotNull [] args) {
        if (sender instanceof Player player) {
            if (!player.hasPermission(PERM_BASE)) {
                MessageUtil.send(player, "errors.no-permission", Map.of("permission", PERM_BASE));
                return true;
            }
            if (args.length == 0) {
                handleHat(player, player.getName());
                return true;
            }
            
            if (!player.hasPermission(PERM_OTHERS)) {
                MessageUtil.send(player, "errors.no-permission", Map.of("permission", PERM_OTHERS));
                return true;
            }
            handleHat(player, args[0]);
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("Uso: /" + label + " <jugador>");
            return true;
        }
        handleHat(sender, args[0]);
        return true;
    }

    private void handleHat(CommandSender sender, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            if (sender instanceof Player p) {
                MessageUtil.send(p, "errors.player-not-found", Map.of("player", targetName));
            } else {
                sender.sendMessage("Jugador no encontrado.");
            }
            return;
        }

        // Uses the nickname-aware display name for players and the configured console name
        // otherwise. It is computed once on the calling thread and captured by the task below.
        String senderDisplay = sender instanceof Player p ? plugin.utility().nicks().getDisplayName(p.getUniqueId(), p.getName()) : String.valueOf(plugin.lang().get("general.console-name"));

        // Inventory changes run on the target's own entity scheduler
        plugin.scheduler().runEntityTask(target, () -> {
            ItemStack hand = target.getInventory().getItemInMainHand();
            // An empty or air hand aborts with an error message and leaves both slots as they
            // were.
            if (hand != null && !hand.getType().isAir()) {
                ItemStack helm = target.getInventory().getHelmet();
                // The helmet is read before it is overwritten, so the hand item moves to the head
                // and whatever the helmet slot held lands in the hand.
                target.getInventory().setHelmet(hand);
                target.getInventory().setItemInMainHand(helm);
                
                if (sender instanceof Player p) {
                    // This also matches when a player names themselves as the target, so they get
                    // only the self message.
                    if (target.equals(p)) {
                        MessageUtil.send(p, "utilities.hat.self", Map.of());
                    } else {
                        MessageUtil.send(p, "utilities.hat.for", Map.of("player", plugin.utility().nicks().getDisplayName(target.getUniqueId(), target.getName())));
                        MessageUtil.send(target, "utilities.hat.by", Map.of("player", senderDisplay));
                    }
                } else {
                    sender.sendMessage("Le pusiste un sombrero a " + plugin.utility().nicks().getDisplayName(target.getUniqueId(), target.getName()));
                    MessageUtil.send(target, "utilities.hat.by", Map.of("player", senderDisplay));
                }
            } else {
                if (sender instanceof Player p) {
                    MessageUtil.send(p, "utilities.hat.error-empty-hand", Map.of());
                } else {
                    sender.sendMessage("El jugador no tiene ning\u00fan objeto en la mano.");
                }
            }
        });
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String @NotNull [] args) {
        // Suggests online player names only for the first argument and only to players holding the
        // others permission; the console gets no suggestions.
        if (sender instanceof Player player && args.length == 1) {
            if (!player.hasPermission(PERM_OTHERS)) return List.of();
            return TabCompleteUtil.onlinePlayers(player, args[0]);
        }
        return List.of();
    }
}
